/*
 * Keeps the ad module's configuration objects in one shared MemoryCache instance, each under a
 * fixed string key: campaign configs for each ad kind, the top-category placement, the campaign
 * selector list and the bid packages. Owned product and page lists are stored under keys built
 * from an id and a group name. Each save/get pair uses the same literal key or the same key
 * recipe. Saves report failure as false rather than throwing. Gets return null when the lookup or
 * the cast throws, and log the exception.
 */
package com.ralravel.zaloads.ads.cache;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdPackageEntity;
import com.ralravel.zaloads.entity.AdPlacement;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.PageEntity;
import com.ralravel.zaloads.entity.Product;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class AdConfigStore extends MemoryCache {
    private static final String logTag = "a";


    private static AdConfigStore instance = null;

    /**
     * Private, so the only instance comes from getInstance, which passes a capacity of 1000 to
     * MemoryCache.
     */
    private AdConfigStore(int maxSize) {
        super(maxSize);
    }

    public static AdConfigStore getInstance() {
        if (instance == null) {
            instance = new AdConfigStore(1000);
        }
        return instance;
    }

    /**
     * A null argument returns false without touching the cache. True only means put returned
     * without throwing.
     */
    public boolean saveAdProductConfig(AdCampaign adProductBuildEntity) {
        boolean result = false;
        if (adProductBuildEntity != null) {
            try {
                put("ADS_PRODUCT_CONFIG_DATA", adProductBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    /**
     * Unlike the other savers, an empty list is refused as well as null. Both return false and
     * never call put, so whatever was stored before stays under the key.
     */
    public boolean saveCampaignSelectorList(ArrayList<CampaignSelectorEntity> entities) {
        boolean result = false;
        if (entities != null) {
            try {
                if (entities.size() != 0) {
                    put("CAMPAIGN_SELECTOR_LIST", entities);
                    result = true;
                }
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public boolean saveAdTopCateConfig(AdPlacement adTopCategory) {
        boolean result = false;
        if (adTopCategory != null) {
            try {
                put("ADS_TOP_CATE_CONFIG_DATA", adTopCategory);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    /**
     * The Offer, Zoa, Video, Website, VideoNoOa and WebsiteNoOa savers repeat this null check and
     * put, each with its own key, and all store AdCampaign objects.
     */
    public boolean saveAdOfferConfig(AdCampaign adBuildEntity) {
        boolean result = false;
        if (adBuildEntity != null) {
            try {
                put("ADS_OFFER_CONFIG_DATA", adBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public boolean saveAdZoaConfig(AdCampaign adBuildEntity) {
        boolean result = false;
        if (adBuildEntity != null) {
            try {
                put("ADS_ZOA_CONFIG_DATA", adBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public boolean saveAdVideoConfig(AdCampaign adBuildEntity) {
        boolean result = false;
        if (adBuildEntity != null) {
            try {
                put("ADS_VIDEO_CONFIG_DATA", adBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    /**
     * The cast is checked at runtime. If something other than an AdCampaign sits under the key,
     * the ClassCastException is caught and logged, and null is returned.
     */
    public AdCampaign getAdProductConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_PRODUCT_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdProductBuildEntity", e);
        }
        return result;
    }

    public ArrayList<CampaignSelectorEntity> getCampaignSelectorList() {
        ArrayList<CampaignSelectorEntity> result = null;
        try {
            // Only the ArrayList part of this cast is checked at runtime. Element types are
            // erased, so a list holding other types passes here and fails later, where an element
            // is read.
            result = (ArrayList<CampaignSelectorEntity>) get("CAMPAIGN_SELECTOR_LIST");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAppUpdateConfig", e);
        }
        return result;
    }

    public AdPlacement getAdTopCateConfig() {
        AdPlacement result = null;
        try {
            result = (AdPlacement) get("ADS_TOP_CATE_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdTopCateBuildConfigEntity", e);
        }
        return result;
    }

    public AdCampaign getAdOfferConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_OFFER_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdOfferBuildConfigEntity", e);
        }
        return result;
    }

    public AdCampaign getAdZoaConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_ZOA_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdZoaBuildConfigEntity", e);
        }
        return result;
    }

    public AdCampaign getAdVideoConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_VIDEO_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getVideoAdBuildConfigEntity", e);
        }
        return result;
    }

    public boolean saveAdWebsiteConfig(AdCampaign adBuildEntity) {
        boolean result = false;
        if (adBuildEntity != null) {
            try {
                put("ADS_WEBSITE_CONFIG_DATA", adBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public AdCampaign getAdWebsiteConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_WEBSITE_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdWebsiteBuildConfigEntity", e);
        }
        return result;
    }

    public boolean saveAdVideoNoOaConfig(AdCampaign adBuildEntity) {
        boolean result = false;
        if (adBuildEntity != null) {
            try {
                put("ADS_VIDEO_NO_OA_CONFIG_DATA", adBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public AdCampaign getAdVideoNoOaConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_VIDEO_NO_OA_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getVideoAdNoOABuildConfigEntity", e);
        }
        return result;
    }

    public boolean saveAdWebsiteNoOaConfig(AdCampaign adBuildEntity) {
        boolean result = false;
        if (adBuildEntity != null) {
            try {
                put("ADS_WEBSITE_NO_OA_CONFIG_DATA", adBuildEntity);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public AdCampaign getAdWebsiteNoOaConfig() {
        AdCampaign result = null;
        try {
            result = (AdCampaign) get("ADS_WEBSITE_NO_OA_CONFIG_DATA");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdWebsiteNoOABuildConfigEntity", e);
        }
        return result;
    }

    /**
     * An empty list is accepted and stored here, unlike in saveCampaignSelectorList.
     */
    public boolean saveBidAdsPackages(ArrayList<AdPackageEntity> bidAdsPackages) {
        boolean result = false;
        if (bidAdsPackages != null) {
            try {
                put("BID_ADS_PACKAGES", bidAdsPackages);
                result = true;
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
        }
        return result;
    }

    public ArrayList<AdPackageEntity> getBidAdsPackages() {
        ArrayList<AdPackageEntity> bidAdsPackages = null;
        try {
            bidAdsPackages = (ArrayList<AdPackageEntity>) get("BID_ADS_PACKAGES");
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdsPackage", e);
        }
        return bidAdsPackages;
    }

    /**
     * The key is plain string concatenation, so productId "42" and group "main" give
     * OWNED_PRODUCTS_42_main, and a null id or group appears as the text null. The list is handed
     * to put whether it is null or empty. Since the method returns nothing, a failure is only
     * logged.
     */
    public void saveOwnedProducts(String productId, String productGroupName, ArrayList<Product> products) {
        try {
            String key = "OWNED_PRODUCTS_" + productId + "_" + productGroupName;
            put(key, products);
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
    }

    /**
     * The list comes before the group name here, unlike in getOwnedPages. The key recipe is the
     * same, OWNED_PAGES_ plus pageId, an underscore and pageGroupName, which getOwnedPages
     * rebuilds from the same two strings.
     */
    public void saveOwnedPages(String pageId, ArrayList<PageEntity> products, String pageGroupName) {
        try {
            String key = "OWNED_PAGES_" + pageId + "_" + pageGroupName;
            put(key, products);
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
    }

    public ArrayList<PageEntity> getOwnedPages(String pageId, String pageGroupName) {
        ArrayList<PageEntity> pageEntityArrayList = null;
        try {
            String key = "OWNED_PAGES_" + pageId + "_" + pageGroupName;
            pageEntityArrayList = (ArrayList<PageEntity>) get(key);
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
        return pageEntityArrayList;
    }

    /**
     * Rebuilds the saveOwnedProducts key. Its OWNED_PRODUCTS_ prefix keeps it apart from the
     * OWNED_PAGES_ keys even when the id and group are equal.
     */
    public ArrayList<Product> getOwnedProducts(String productId, String productGroupName) {
        ArrayList<Product> products = null;
        try {
            String key = "OWNED_PRODUCTS_" + productId + "_" + productGroupName;
            products = (ArrayList<Product>) get(key);
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
        return products;
    }
}
