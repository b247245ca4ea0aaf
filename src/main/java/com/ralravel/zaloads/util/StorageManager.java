package com.ralravel.zaloads.util;

import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.cache.config.AdCacheManager;
import com.ralravel.zaloads.entity.TemplateBundle;

import java.io.File;

/**
 * Folders under the app's files dir: the config bundle (app.json, builder.json, template.json) at
 * the root, the html templates in partition A, and working folders for images, videos, crops and
 * downloads. Folder getters that callers join with a file name end with "/".
 */
public class StorageManager {
    private static final String TAG = "StorageManager";

    private static StorageManager instance;

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    private String dir(String name) {
        File folder = new File(AppController.getInstance().getAppContext().getFilesDir(), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    public String getRootPath() {
        return dir("zads");
    }

    public String getPartitionA() {
        return dir("zads/template") + "/";
    }

    public String getPartitionB() {
        return dir("zads/template_b") + "/";
    }

    public String getDefaultBundleVersion() {
        TemplateBundle bundle = AdCacheManager.getInstance().getDefaultBundle();
        return bundle == null ? "" : String.valueOf(bundle.version);
    }

    public String getImageDir() {
        return dir("zads/image") + "/";
    }

    public String getVideoDir() {
        return dir("zads/video") + "/";
    }

    public String getCropDir() {
        return dir("zads/crop") + "/";
    }

    public String getDownloadFolder() {
        return dir("zads/download") + "/";
    }

    public boolean isStorageReady() {
        File root = new File(getRootPath());
        return root.isDirectory() && root.canWrite();
    }

    public boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Removes the crops and images made while composing an ad.
     */
    public void clearCache() {
        deleteFiles(getCropDir());
        deleteFiles(getImageDir());
    }

    /**
     * Removes the downloaded files.
     */
    public void clearFileCache() {
        deleteFiles(getDownloadFolder());
    }

    /**
     * Removes the downloaded videos.
     */
    public void release() {
        deleteFiles(getVideoDir());
    }

    private void deleteFiles(String folder) {
        try {
            File[] files = new File(folder).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
