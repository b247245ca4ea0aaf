/*
 * Checks the line rule that FileUtils.countValidLines applies to phone lists and the size cap that
 * FileRepository applies before an upload. validLines writes its content to a temp cache file and
 * returns the count; the cases show that one bad line makes the whole count 0. sized makes files
 * of an exact length, so the 5120000-byte limit is tested at the boundary and one byte past it.
 */
package com.ralravel.zaloads.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.data.FileRepository;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The checks the phone-list and file uploads rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudienceRulesTest {

    private static int validLines(String content) throws Exception {
        File file = File.createTempFile("phones", ".txt", AppHarness.app().getCacheDir());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileUtils.countValidLines(file.getAbsolutePath());
    }

    @Test
    public void everyPhoneLineMustStartWithZeroAndHoldAtMostElevenCharacters() throws Exception {
        // A line with trailing spaces still counts, as does an 11-character line, so all three
        // pass.
        assertEquals(3, validLines("0901234567\n09012345678\n0901234567   \n"));
        // Twelve characters sinks the whole file, and so do a leading space, an empty line, a +
        // prefix and an empty file.
        assertEquals(0, validLines("0901234567\n090123456789\n"));
        assertEquals(0, validLines("0901234567\n 0901234567\n"));
        assertEquals(0, validLines("0901234567\n\n0901234567\n"));
        assertEquals(0, validLines("+84901234567\n"));
        assertEquals(0, validLines(""));
    }

    private static File sized(String name, long length) throws Exception {
        File file = new File(AppHarness.app().getCacheDir(), name);
        RandomAccessFile content = new RandomAccessFile(file, "rw");
        // setLength extends the file without writing its content.
        content.setLength(length);
        content.close();
        return file;
    }

    @Test
    public void uploadsSendFilesUpTo5120000BytesAndNoMore() throws Exception {
        StandInServer server = AppHarness.server();
        AppHarness.signIn(1);
        JSONObject sent = FileRepository.getInstance().uploadFile(sized("exact.pdf", 5120000L).getAbsolutePath());
        assertEquals(0, sent.getInt("code"));
        // The upload at exactly the cap succeeds and the server's file list then holds five
        // entries.
        assertEquals(5, server.list("files").length());

        // One byte over gives null for both kinds and nothing reaches the server: files stays at
        // five and no phonelists list appears.
        assertNull(FileRepository.getInstance().uploadFile(sized("over.pdf", 5120001L).getAbsolutePath()));
        assertNull(FileRepository.getInstance().uploadPhoneList(sized("over.txt", 5120001L).getAbsolutePath()));
        assertEquals(5, server.list("files").length());
        assertNull(server.list("phonelists"));
    }
}
