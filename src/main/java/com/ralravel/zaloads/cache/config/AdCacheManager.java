package com.ralravel.zaloads.cache.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.TemplateBundle;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.StorageManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Installs the config bundle shipped in the assets: bundle.json names its version and files; the
 * config files go to the storage root, the html, css and img files (under "template/" in the
 * assets) to partition A. The installed bundle is remembered through ConfigCache.
 */
public class AdCacheManager {
    private static final String TAG = "AdCacheManager";
    private static final String BUNDLE_FILE = "bundle.json";
    private static final String TEMPLATE_DIR = "template/";

    private static AdCacheManager instance;

    private TemplateBundle defaultBundle;

    public static synchronized AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    private Context getContext() {
        return AppController.getInstance().getAppContext();
    }

    public synchronized TemplateBundle getDefaultBundle() {
        if (defaultBundle == null) {
            reloadBundles();
        }
        return defaultBundle;
    }

    public TemplateBundle getCurrentBundle() {
        return ConfigCache.getInstance(getContext()).loadConfig();
    }

    /**
     * True when the installed bundle is the default one.
     */
    public boolean isBundleInUse(TemplateBundle def, TemplateBundle cur) {
        return def != null && cur != null && def.version == cur.version;
    }

    public synchronized void reloadBundles() {
        try {
            String text = readAsset(BUNDLE_FILE);
            defaultBundle = TemplateBundle.fromJson(new JSONObject(text));
        } catch (Exception e) {
            Logger.logError(TAG, e);
            defaultBundle = null;
        }
    }

    /**
     * Installs the given bundle, or the default one when none is given (a fresh install).
     */
    public boolean applyBundle(TemplateBundle bundle) {
        try {
            TemplateBundle target = bundle != null ? bundle : getDefaultBundle();
            if (target == null) {
                return false;
            }
            StorageManager storage = StorageManager.getInstance();
            copyAll(target.config, "", storage.getRootPath() + "/");
            copyAll(target.html, TEMPLATE_DIR, storage.getPartitionA());
            copyAll(target.css, TEMPLATE_DIR, storage.getPartitionA());
            copyAll(target.img, TEMPLATE_DIR, storage.getPartitionA());
            return ConfigCache.getInstance(getContext()).saveConfig(target);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
        return false;
    }

    private void copyAll(List<String> files, String assetDir, String targetDir) throws Exception {
        AssetManager assets = getContext().getAssets();
        for (String name : files) {
            File target = new File(targetDir + name);
            target.getParentFile().mkdirs();
            InputStream in = assets.open(assetDir + name);
            OutputStream out;
            try {
                out = new FileOutputStream(target);
            } catch (Exception e) {
                in.close();
                throw e;
            }
            try {
                FileUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

    private String readAsset(String name) throws Exception {
        InputStream in = getContext().getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
