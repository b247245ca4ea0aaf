/*
 * File helpers. They resolve a content Uri to a file path through MediaStore's DATA column, read a
 * text file whole, take a file extension, count the lines of a phone-number list file, and copy
 * streams. The file readers print any exception and return null or 0.
 */
package com.ralravel.zaloads.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "h";

    /**
     * Asks only for the DATA column and reads the first row; the cursor is closed in finally.
     * Errors from the query or cursor are not caught here and reach the caller.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends '\n' after every line, so the result ends with a newline even if the file does not,
     * and "\r\n" line ends become "\n".
     */
    public static String readFile(String filePath) {
        try {
            File fl = new File(filePath);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(fl));

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            br.close();

            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getFileExtension(String path) {
        // Returns the text after the last dot, e.g. "a/b.txt" gives "txt". With no dot,
        // lastIndexOf returns -1 and the whole path comes back.
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    /**
     * Returns the number of lines only if every line passes isValidPhoneLine; the first bad line
     * makes the result 0, and so does an empty file.
     */
    public static int countValidLines(String filePath) {
        int count = 0;
        try {
            File fl = new File(filePath);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(fl));

            String line;
            while ((line = br.readLine()) != null) {
                count++;
                if (!isValidPhoneLine(line)) {
                    count = 0;
                    break;
                }
                sb.append(line).append('\n');
            }

            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    private static boolean isValidPhoneLine(String line) {
        boolean isValid = false;
        if (line != null) {
            try {
                // The "0" check runs on the untrimmed line, so a leading space makes it fail.
                // Length is checked after trimming: "0901234567" passes and " 0901" fails.
                if (line.trim().length() != 0 && line.startsWith("0") && line.trim().length() <= 11) {
                    isValid = true;
                }

            } catch (Exception e) {
                Logger.logError(TAG, e.toString());
            }

        }

        return isValid;
    }

    /**
     * Copies the rest of in to out; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
