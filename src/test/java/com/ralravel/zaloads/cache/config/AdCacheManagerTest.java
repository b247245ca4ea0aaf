/*
 * Wipes the storage root to act as a fresh install, then lets FeatureCheck install the default
 * bundle. It checks that each config file is under the root and each html, css and img file is
 * under partition A. It also checks that the installed bundle counts as the one in use and that
 * the app config and the builder config both load from it.
 */
package com.ralravel.zaloads.cache.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.entity.TemplateBundle;
import com.ralravel.zaloads.feature.FeatureCheck;
import com.ralravel.zaloads.util.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * On a fresh install nothing is stored yet: the start (LoadingScreen through FeatureCheck) installs
 * the config bundle shipped in the assets, and the app and builder configs load from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. listFiles returns
     * null for plain files and missing paths, which ends the recursion. Failed deletes are
     * ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void freshInstallGetsTheAssetsBundleAndTheConfigsLoadFromIt() throws Exception {
        AppHarness.freshProcess();
        StorageManager storage = StorageManager.getInstance();
        delete(new File(storage.getRootPath()));
        // With storage wiped, loading the app config fails. This shows that later successes come
        // from what FeatureCheck installs.
        assertFalse(ConfigManager.getInstance().downloadConfig());

        assertTrue(FeatureCheck.isFeatureEnabled());

        TemplateBundle bundle = AdCacheManager.getInstance().getDefaultBundle();
        for (String name : bundle.config) {
            assertTrue(name, new File(storage.getRootPath(), name).isFile());
        }
        ArrayList<String> templateFiles = new ArrayList<>(bundle.html);
        templateFiles.addAll(bundle.css);
        templateFiles.addAll(bundle.img);
        for (String name : templateFiles) {
            // Template paths are built by appending the name to getPartitionA(), unlike config
            // files, which use File(parent, child).
            assertTrue(name, new File(storage.getPartitionA() + name).isFile());
        }
        assertTrue(AdCacheManager.getInstance().isBundleInUse(bundle, AdCacheManager.getInstance().getCurrentBundle()));
        assertTrue(ConfigManager.getInstance().downloadConfig());
        assertTrue(AdDataManager.getInstance().loadBuilderConfig());
    }
}
