/*
 * Fills a template file read from storage with an AdRequest's fields, replacing its ##name##
 * placeholders, and decides whether an ad can be prepared from the cached SDK version and the
 * template bundle state. buildTemplate resolves the file path against StorageManager's first
 * partition and passes it to buildTemplateFromPath. prepareAd consults SdkVersionCache and
 * AdCacheManager, and it records the given version only on success.
 */
package com.ralravel.zaloads.cache2;

import com.ralravel.zaloads.cache.config.AdCacheManager;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.TemplateBundle;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.StorageManager;

public class AdTemplateRenderer {
    private final static String logTag = "b";

    private static AdTemplateRenderer instance = null;

    public static synchronized AdTemplateRenderer getInstance() {
        if (instance == null)
            instance = new AdTemplateRenderer();

        return instance;
    }

    /**
     * Returns null unless the ad, both partitions and the default bundle version are all
     * non-blank, even though only partitionA goes into the path. Every "file:" in templatePath is
     * removed and the rest is appended to partitionA: "/data/ads/" plus "file:t1/ad.html" gives
     * "/data/ads/t1/ad.html".
     */
    public String buildTemplate(AdRequest ad) {
        String adTemplateBuild = null;
        try {
            String partitionA = StorageManager.getInstance().getPartitionA();
            String partitionB = StorageManager.getInstance().getPartitionB();
            String defaultBundleVersion = StorageManager.getInstance().getDefaultBundleVersion();
            if (ad != null && partitionA != null && partitionA.trim().length() != 0 && partitionB != null && partitionB.trim().length() != 0 && defaultBundleVersion != null && defaultBundleVersion.trim().length() != 0) {
                String templatePath = ad.templatePath;
                if (templatePath != null && templatePath.trim().length() != 0) {
                    return buildTemplateFromPath(partitionA + templatePath.replace("file:", ""), ad);
                }
            }
        } catch (Exception ex) {
           Logger.logError(logTag, ex);
        }
        return adTemplateBuild;
    }

    private String buildTemplateFromPath(String templatePath, AdRequest ad) {
        String templateBuild = null;
        try {
            if (templatePath == null || templatePath.trim().length() == 0) {
                return templateBuild;
            }
            String template = FileUtils.readFile(templatePath);

            if (template == null || template.trim().length() == 0) {
                return templateBuild;
            }

            // The zaloads-end marker must be in the raw file. A template without it yields null
            // before any substitution.
            if (!template.contains("zaloads-end")) {
                return templateBuild;
            }

            templateBuild = template.replace("##templatePath##", "");
            // String.replace throws NullPointerException for a null replacement. Any null field on
            // the ad therefore lands in the catch below, which returns null rather than partly
            // filled text.
            templateBuild = templateBuild.replace("##avatar##", ad.avatar);
            templateBuild = templateBuild.replace("##title##", ad.title);
            templateBuild = templateBuild.replace("##subtitle##", ad.subtitle);
            templateBuild = templateBuild.replace("##landCoverUrl##", ad.landCoverUrl);
            templateBuild = templateBuild.replace("##info##", ad.info);
            templateBuild = templateBuild.replace("##desc##", ad.desc);
            templateBuild = templateBuild.replace("##timer##", ad.timer);
            templateBuild = templateBuild.replace("##cta##", ad.cta);
            if (templateBuild == null || templateBuild.trim().length() == 0) {
                return null;
            }


            if (!templateBuild.contains("zaloads-end")) {
                templateBuild = null;
            }

        } catch (Exception e) {
            Logger.logError(logTag, e);
            templateBuild = null;
        }

        return templateBuild;
    }

    /**
     * The version argument is never compared with anything; it is only saved once preparation
     * succeeds. A cached version of 0 (nothing readable stored) or a bundle reported as in use
     * sends control down the reload path, where applyBundle on the current bundle decides the
     * result. Any exception returns false.
     */
    public boolean prepareAd(int version) {
        boolean enablePrepareAd = false;
        try {
            int currentSdkVersionCode = SdkVersionCache.getInstance().getVersion();
            TemplateBundle defaultBundle = AdCacheManager.getInstance().getDefaultBundle();
            TemplateBundle currentBundle = AdCacheManager.getInstance().getCurrentBundle();

            boolean isBundleUsing = AdCacheManager.getInstance().isBundleInUse(defaultBundle,currentBundle);

            if (currentSdkVersionCode != 0 && !isBundleUsing) {
                enablePrepareAd = true;
            } else {
                AdCacheManager.getInstance().reloadBundles();
                // poll storage readiness at most three times
                for (int i=0;i<3;i++){
                    if(StorageManager.getInstance().isStorageReady()){
                        break;
                    }
                }
                enablePrepareAd = AdCacheManager.getInstance().applyBundle(currentBundle);
            }

            if(enablePrepareAd){
                SdkVersionCache.getInstance().saveVersion(version);
            }
        } catch (Exception e) {
            Logger.logError(logTag,e);
        }
        return enablePrepareAd;
    }
}
