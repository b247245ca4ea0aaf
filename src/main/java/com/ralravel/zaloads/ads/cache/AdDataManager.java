/*
 * Gathers the data the ad builder needs: builder config sections, owned pages and products, ad
 * packages, audiences, price and reach estimates, and local copies of images and videos. Most
 * getters read AdConfigStore first and go to the network or to builder.json only when the store
 * has nothing. Whatever they get is written back to the store. The config getters depend on
 * loadBuilderConfig, which parses builder.json through validateBuilderConfig and stores its
 * sections in a fixed order. Network calls go through ApiManager, parse a JSON reply and treat a
 * zero result code as success, and several copy a "tk" value into AppController.appLabel. Most
 * public methods catch their own exceptions, log them and return null, false, 0 or the value they
 * already hold.
 */
package com.ralravel.zaloads.ads.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdPackageEntity;
import com.ralravel.zaloads.entity.AdPlacement;
import com.ralravel.zaloads.entity.AdTargetingEntity;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.LocationEntity;
import com.ralravel.zaloads.entity.PageEntity;
import com.ralravel.zaloads.entity.Product;
import com.ralravel.zaloads.entity.ProvinceEntity;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.StorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through getInstance, though the public constructor also allows separate instances, each
 * reading the app context from AppController when built.
 */
public class AdDataManager {

    public static final String TAG = "b";
    /**
     * Created by the first getInstance call and returned to every later call.
     */
    private static AdDataManager instance;
    /**
     * Application context taken from AppController in the constructor.
     */
    private Context context = null;

    public AdDataManager() {
        context = AppController.getInstance().getAppContext();
    }

    /**
     * Enlarges a bitmap, keeping its aspect ratio with integer arithmetic, until it is at least as
     * wide and as tall as the template cover. A 400x300 bitmap with an 800x600 cover is short in
     * width, so it becomes 800 x (300*800/400) = 800x600 and the loop ends. Returns null for a
     * null or zero-sized bitmap, and the last result reached if a scaling call throws.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, AdTemplate adTemplate) {
        Bitmap result = null;
        try {
            // A zero side would make the ratio divisions below divide by zero, so such bitmaps are
            // rejected and null is returned.
            if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                result = bitmap;

                // Scale up until the bitmap covers the template's cover size
                while (true) {
                    // Width is fixed first and the height follows the same ratio, rounded down by
                    // integer division: 300x200 against a 1000-wide cover gives 200*1000/300 =
                    // 666.
                    if (result.getWidth() < adTemplate.cover.width) {
                        int scaleWidth = adTemplate.cover.width;
                        int scaleHeight = (result.getHeight() * adTemplate.cover.width) / result.getWidth();
                        // With filter false, createScaledBitmap samples the nearest pixels and
                        // does not smooth, so an enlarged cover can look blocky.
                        result = Bitmap.createScaledBitmap(result, scaleWidth, scaleHeight, false);
                    } else if (bitmap.getHeight() < adTemplate.cover.height) {
                        // Height branch: the width grows by the same ratio, so 800x500 against an
                        // 800x600 cover gives 800*600/500 = 960, producing 960x600.
                        int scaleWidth = (result.getWidth() * adTemplate.cover.height) / result.getHeight();
                        int scaleHeight = adTemplate.cover.height;
                        result = Bitmap.createScaledBitmap(result, scaleWidth, scaleHeight, false);
                    }

                    // The loop ends only once both sides reach the cover size; otherwise the
                    // branches above run again on the current result.
                    if (result.getWidth() >= adTemplate.cover.width && result.getHeight() >= adTemplate.cover.height) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "scaleBitmap", ex);
        }
        return result;
    }

    /**
     * Lazily creates the shared instance on the first call; every later call gets that same
     * object.
     */
    public static AdDataManager getInstance() {
        if (instance == null) {
            instance = new AdDataManager();
        }

        return instance;
    }

    /**
     * Writes the bitmap to fullPath as PNG, replacing any file already there. PNG is lossless, so
     * compress ignores the quality value 90. Open and write failures are only logged and are not
     * reported, so the caller cannot tell whether the file was written.
     */
    private void saveBitmap(String fullPath, Bitmap bitmap) {
        File file = new File(fullPath);

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    // Stores every section of the builder config; true only if all of them were stored
    private boolean validateBuilderConfig(String strBuilderConfig) {
        // Sections are stored in a chain: campaign selectors first, then zads_product, zads_offer,
        // zads_website, zads_website_nzoa, zads_zoa, zad_topcate, zads_video and zads_video_nzoa.
        // Each section is read only after the one before it was saved. A missing key or a failed
        // save therefore stops the chain with false, and the sections saved before it stay in the
        // store.
        try {
            if (strBuilderConfig != null && strBuilderConfig.trim().length() != 0) {
                JSONObject builderConfigObj = new JSONObject(strBuilderConfig);
                JSONArray campaignSelectorArr = builderConfigObj.optJSONArray("campaign_selector");
                ArrayList<CampaignSelectorEntity> campaignSelectorList = CampaignSelectorEntity.listFromJson(campaignSelectorArr);

                // Sorting before the save means the selector list is handed to the store in
                // ascending index order; indexes 3, 1, 2 are saved as 1, 2, 3.
                Collections.sort(campaignSelectorList, new OrderComparator());

                boolean saveCampaignSelectorListReport
                        = AdConfigStore.getInstance().saveCampaignSelectorList(campaignSelectorList);

                if (saveCampaignSelectorListReport) {
                    // The eight later sections all sit under ad_builder_config, while
                    // campaign_selector sits at the top level of the file.
                    JSONObject builderConfigResult = builderConfigObj.optJSONObject("ad_builder_config");
                    if (builderConfigResult != null) {
                        JSONObject productConfigObj = builderConfigResult.optJSONObject("zads_product");
                        if (productConfigObj != null) {
                            AdCampaign productCampaign = AdCampaign.fromJson(productConfigObj);
                            boolean saveAdProductConfigReport = AdConfigStore.getInstance().saveAdProductConfig(productCampaign);
                            if (saveAdProductConfigReport) {
                                JSONObject offerConfigObj = builderConfigResult.optJSONObject("zads_offer");
                                if (offerConfigObj != null) {
                                    AdCampaign offerCampaign = AdCampaign.fromJson(offerConfigObj);
                                    boolean saveAdOfferConfigReport = AdConfigStore.getInstance().saveAdOfferConfig(offerCampaign);
                                    if (saveAdOfferConfigReport) {
                                        JSONObject websiteConfigObj = builderConfigResult.optJSONObject("zads_website");
                                        if (websiteConfigObj != null) {
                                            AdCampaign websiteCampaign = AdCampaign.fromJson(websiteConfigObj);
                                            boolean saveAdWebsiteConfigReport = AdConfigStore.getInstance().saveAdWebsiteConfig(websiteCampaign);
                                            if (saveAdWebsiteConfigReport) {
                                                JSONObject websiteNoOaConfigObj = builderConfigResult.optJSONObject("zads_website_nzoa");
                                                if (websiteNoOaConfigObj != null) {
                                                    AdCampaign websiteNoOaCampaign = AdCampaign.fromJson(websiteNoOaConfigObj);
                                                    boolean saveAdWebsiteNoOaConfigReport
                                                            = AdConfigStore.getInstance().saveAdWebsiteNoOaConfig(websiteNoOaCampaign);

                                                    if (saveAdWebsiteNoOaConfigReport) {
                                                        JSONObject zoaConfigObj = builderConfigResult.optJSONObject("zads_zoa");
                                                        if (zoaConfigObj != null) {
                                                            AdCampaign zoaCampaign = AdCampaign.fromJson(zoaConfigObj);
                                                            boolean saveAdZoaConfigReport = AdConfigStore.getInstance().saveAdZoaConfig(zoaCampaign);
                                                            if (saveAdZoaConfigReport) {
                                                                JSONObject zadTopCateObj = builderConfigResult.optJSONObject("zad_topcate");
                                                                if (zadTopCateObj != null) {
                                                                    // zad_topcate is the one section parsed as an
                                                                    // AdPlacement rather than an AdCampaign, and it has
                                                                    // its own save method in the store.
                                                                    AdPlacement p = AdPlacement.parse(zadTopCateObj);
                                                                    boolean saveAdTopCateConfigReport = AdConfigStore.getInstance().saveAdTopCateConfig(p);
                                                                    if (saveAdTopCateConfigReport) {
                                                                        JSONObject zadVideoConfigObj = builderConfigResult.optJSONObject("zads_video");
                                                                        if (zadVideoConfigObj != null) {
                                                                            AdCampaign videoCampaign = AdCampaign.fromJson(zadVideoConfigObj);
                                                                            boolean saveAdVideoConfigReport = AdConfigStore.getInstance().saveAdVideoConfig(videoCampaign);
                                                                            if (saveAdVideoConfigReport) {
                                                                                JSONObject videoNoOaConfigObj = builderConfigResult.optJSONObject("zads_video_nzoa");
                                                                                if (videoNoOaConfigObj != null) {
                                                                                    AdCampaign videoNoOaCampaign = AdCampaign.fromJson(videoNoOaConfigObj);
                                                                                    boolean saveAdVideoNoOaConfigReport = AdConfigStore.getInstance().saveAdVideoNoOaConfig(videoNoOaCampaign);
                                                                                    return saveAdVideoNoOaConfigReport;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Malformed JSON, or an exception from any parse or save, ends up here and gives
            // false; sections already saved are not removed.
            Logger.error(TAG, ex);
        }
        return false;
    }

    /**
     * Saves a targeting as a named audience with catype 1 and returns the id the server puts in
     * caId. Returns 0 when an argument is null, the reply is empty, the code is non-zero, caId is
     * missing, or anything throws, so callers cannot tell these cases apart.
     */
    public long saveAudience(String strAudienceName, AdTargetingEntity adTargetingEntity) {
        try {
            if (adTargetingEntity != null && strAudienceName != null) {
                String apiUrl = "https://ads.example/Ad/SaveAudience";

                Bundle params = new Bundle();
                params.putString("name", strAudienceName);
                params.putString("catype", String.valueOf(1));
                // The whole targeting is sent as one JSON string field built by
                // AdTargetingEntity.toJson.
                params.putString("targeting", adTargetingEntity.toJson().toString());

                String response = ApiManager.getInstance().request(apiUrl, params, 1);
                if (response != null && response.length() != 0) {
                    JSONObject responseObj = new JSONObject(response);
                    // optInt gives 0 when the key is absent, so a reply object with no code passes
                    // this check the same way a success does.
                    int resCode = responseObj.optInt("code");

                    if (resCode == 0) {
                        long newAudienceId = responseObj.optLong("caId", 0);
                        return newAudienceId;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return 0;
    }

    /**
     * Returns the point km kilometres from latLng on heading 135 degrees, measured clockwise from
     * north, which is southeast along the sphere. computeOffset takes metres, so km is multiplied
     * by 1000 and 2.5 becomes 2500.
     */
    public LatLng offsetSoutheast(LatLng latLng, double km) {
        double distance = 1000 * km;
        LatLng latlng = SphericalUtil.computeOffset(latLng, distance, 135);
        Logger.debug(TAG, "SE " + latlng.latitude + " | " + latlng.longitude + " | radius " + km);
        return latlng;
    }

    /**
     * Returns the first stored selector whose id equals adType, or null if none does. When the
     * store holds no list, builder.json is loaded into the store first and the search runs on the
     * list read afterwards.
     */
    public CampaignSelectorEntity findCampaignSelector(int adType) {
        CampaignSelectorEntity selector = null;
        try {
            ArrayList<CampaignSelectorEntity> adCampaignSelectorList = AdConfigStore.getInstance().getCampaignSelectorList();

            if (adCampaignSelectorList != null) {
                for (CampaignSelectorEntity item : adCampaignSelectorList) {
                    if (item.id == adType) {
                        selector = item;
                        break;
                    }
                }

                // The list is written back to the store whether or not a match was found.
                AdConfigStore.getInstance().saveCampaignSelectorList(adCampaignSelectorList);
            } else {
                // If builder.json cannot be loaded, the search is skipped and null is returned.
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();
                if (loadLocalBuilderConfigReport) {
                    adCampaignSelectorList = AdConfigStore.getInstance().getCampaignSelectorList();

                    for (CampaignSelectorEntity item : adCampaignSelectorList) {
                        if (item.id == adType) {
                            selector = item;
                            break;
                        }
                    }

                    AdConfigStore.getInstance().saveCampaignSelectorList(adCampaignSelectorList);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return selector;
    }

    /**
     * Asks the server to price number units for the given price type and ad type, and builds the
     * estimate from the whole reply object. Returns null for an empty reply, a non-zero code or
     * any exception.
     */
    public AudienceEstimateEntity calculatePrice(long number, int pricetype, int adType) {
        try {
            String apiUrl = "https://ads.example/zaapi/CalculatePrice";

            Bundle params = new Bundle();
            params.putString("number", String.valueOf(number));
            params.putString("priceType", String.valueOf(pricetype));
            params.putString("adType", String.valueOf(adType));

            String response = ApiManager.getInstance().request(apiUrl, params, 2);
            if (response != null && response.length() != 0) {
                JSONObject responseObj = new JSONObject(response);
                // This endpoint reports its result under "Code" with a capital C, unlike the page,
                // product and upload calls, which read "code".
                int resCode = responseObj.optInt("Code");
                if (resCode == 0) {
                    AudienceEstimateEntity audienceEstimateResultObj = AudienceEstimateEntity.fromJson(responseObj);
                    return audienceEstimateResultObj;
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return null;
    }

    /**
     * Estimates reach for circles around addresses together with whole provinces, using the
     * gender, platforms and age ranges from the targeting. The targeting, its location and its os
     * list must all be non-null; otherwise the method returns null without sending a request. The
     * price type is fixed at 2.
     */
    public AudienceEstimateEntity estimateAudienceByLocation(AdTargetingEntity adTargetingEntity, int adType) {
        try {
            if (adTargetingEntity != null && adTargetingEntity.location != null && adTargetingEntity.os != null) {
                String locationStr = "";
                String provinceStr = "";

                LocationEntity locationObj = adTargetingEntity.location;
                // Addresses are read only when the list is non-null and non-empty; otherwise
                // location is sent as an empty string.
                if (locationObj != null && locationObj.addresses != null && locationObj.addresses.size() != 0) {
                    ArrayList<AddressEntity> addressList = locationObj.addresses;
                    if (addressList != null || addressList.size() != 0) {
                        // Each address becomes lat,lng,radius, and the separator is added only
                        // between entries. Addresses 10.5,106.7 with radius 2.0 and 21.0,105.8
                        // with radius 5.0 give 10.5,106.7,2.0|21.0,105.8,5.0.
                        for (AddressEntity item : addressList) {
                            LatLng latLng = new LatLng(item.latitude, item.longitude);
                            LatLng se = offsetSoutheast(latLng, item.radius);
                            LatLng nw = offsetNorthwest(latLng, item.radius);

                            // The southeast and northwest corners lie radius km from the centre in
                            // opposite directions, so the logged distance is about twice the
                            // radius; a radius of 3 logs about 6000 metres.
                            double distance = SphericalUtil.computeDistanceBetween(se, nw);
                            Logger.debug(TAG, "Distance: " + distance);

                            if (se != null) {
                                if (locationStr.length() != 0) {
                                    locationStr += "|";
                                }

                                locationStr += item.latitude + "," + item.longitude + "," + item.radius;
                            }
                        }
                    }
                }

                if (locationObj != null && locationObj.provinces != null && locationObj.provinces.size() != 0) {
                    ArrayList<ProvinceEntity> provinceList = locationObj.provinces;
                    if (provinceList != null && provinceList.size() != 0) {
                        // Province ids are joined by commas and null entries are skipped, so ids
                        // 1, 48 and 79 give 1,48,79. A null or empty province list leaves the
                        // string empty.
                        for (ProvinceEntity preview : provinceList) {
                            if (preview != null) {
                                if (provinceStr.length() != 0) {
                                    provinceStr += ",";
                                }
                                provinceStr += String.valueOf(preview.provinceId);
                            }
                        }
                    } else {
                        return null;
                    }
                }

                // Both location and provinces are always sent, even as empty strings, so a single
                // estimate can cover circles and provinces together.
                String apiUrl = "https://ads.example/zaapi/AlternateEstimateAudience";

                Bundle params = new Bundle();
                params.putString("gender", String.valueOf(adTargetingEntity.gender));
                params.putString("platform", adTargetingEntity.getOsNames());
                params.putString("agerange", adTargetingEntity.getAgeRangeValues());
                params.putString("location", locationStr);
                params.putString("provinces", provinceStr);
                params.putString("priceType", String.valueOf(2));
                params.putString("adType", String.valueOf(adType));

                String response = ApiManager.getInstance().request(apiUrl, params, 1);
                if (response != null && response.length() != 0) {
                    JSONObject responseObj = new JSONObject(response);
                    int resCode = responseObj.optInt("Code");
                    if (resCode == 0) {
                        AudienceEstimateEntity audienceEstimateResultObj = AudienceEstimateEntity.fromJson(responseObj);
                        return audienceEstimateResultObj;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return null;
    }

    /**
     * Makes a copy of the image at fullPath, cut around its centre to exactly the template cover
     * size, and returns the path of that copy in the crop directory. The image is enlarged first
     * if it is smaller than the cover. Returns null for a blank path, a null template, an
     * undecodable file, any exception, and in the matching-ratio case described below.
     */
    public String cropCenterCover(String fullPath, AdTemplate adTemplate, boolean resizeSame) {
        try {
            if (fullPath != null && fullPath.trim().length() != 0 && adTemplate != null) {
                String ext = new File(fullPath).getName();
                // The crop name joins the hash of the whole source path to the source file name,
                // so a/photo.png and b/photo.png get separate crop files, and only a crop of this
                // same source is found again below.
                String outputFileName = StorageManager.getInstance().getCropDir()
                        + Integer.toHexString(fullPath.hashCode()) + "_" + ext;
                String path = "" + outputFileName;
                boolean isCropExist = StorageManager.getInstance().fileExists(outputFileName);

                // Prefer an already cropped copy as the source
                if (isCropExist) {
                    fullPath = outputFileName;
                }

                // With null options the full-resolution bitmap is decoded. BitmapFactory returns
                // null for a missing or non-image file rather than throwing, and the check below
                // turns that into a null result.
                Bitmap image = BitmapFactory.decodeFile(fullPath, null);

                if (image == null) {
                    Logger.error(TAG, "Bitmap null");
                    return null;
                }

                // A zero image width or zero cover width skips the ratio test instead of dividing
                // by zero, and the method goes straight on to scaling and cropping.
                if (image.getWidth() != 0 && adTemplate.cover.width != 0) {
                    // The ratios are compared as doubles with exact equality, so only sides in
                    // identical proportion match. A 1600x1200 image against an 800x600 cover gives
                    // 0.75 on both sides, while 1601x1200 does not match and is cropped.
                    boolean isValid = ((1.0 * image.getHeight()) / (1.0 * image.getWidth()))
                            == ((1.0 * adTemplate.cover.height) / (1.0 * adTemplate.cover.width));

                    // Same aspect ratio as the cover: no crop is made
                    if (isValid) {
                        // With a matching ratio, resizeSame decides the result. False returns the
                        // source path, which may be the existing crop. True returns null and
                        // writes nothing, unless the source is the existing crop, whose path is
                        // returned.
                        if (!resizeSame || isCropExist) {
                            return fullPath;
                        }
                        return null;
                    }
                }

                // If either side is shorter than the cover, the image goes through scaleBitmap
                // before the crop, so there is enough bitmap to cut a cover-sized piece from.
                if (image.getWidth() < adTemplate.cover.width ||
                        image.getHeight() < adTemplate.cover.height) {
                    image = scaleBitmap(image, adTemplate);
                }

                // Crops a cover-sized band centred horizontally and vertically. With an 800x700
                // image and an 800x600 cover, the top row is 350 - 300 = 50, so rows 50 to 649 are
                // kept. createBitmap throws for a band that falls outside the image, and the catch
                // below then returns null.
                image = Bitmap.createBitmap(image,
                        image.getWidth() / 2 - adTemplate.cover.width / 2,
                        image.getHeight() / 2 - adTemplate.cover.height / 2,
                        adTemplate.cover.width,
                        adTemplate.cover.height);

                // The file is written only for a non-empty bitmap, but the path is returned either
                // way. Since saveBitmap does not report write failures, callers receive this path
                // whether or not a new file was written.
                if (image != null && image.getByteCount() != 0) {
                    saveBitmap(path, image);
                }

                return path;
            }

        } catch (Exception ex) {
            Logger.error(TAG, "doCropCenterCover", ex);
        }
        return null;
    }

    /**
     * Returns the pages the signed-in user owns for type, reading the cache keyed by access token
     * and type first. Type is not sent to the server; it is used only as part of the cache key
     * when saving. Without a non-blank access token, nothing is read and null is returned.
     */
    public ArrayList<PageEntity> getOwnedPages(String type) {
        ArrayList<PageEntity> pageList = null;

        try {
            String accessToken = UserProfileManager.getInstance().getAccessToken();
            if (accessToken != null && accessToken.trim().length() != 0) {
                pageList = AdConfigStore.getInstance().getOwnedPages(accessToken, type);
                // An empty cached list is treated as a miss, the same as no entry, and leads to a
                // network fetch.
                if (pageList == null || pageList.size() == 0) {
                    String apiUrl = "https://ads.example/zaapi/getOwnedPages";

                    Bundle params = new Bundle();

                    String response = ApiManager.getInstance().request(apiUrl, params, 2);
                    if (response != null && response.length() != 0) {
                        JSONObject responseObj = new JSONObject(response);
                        int resCode = responseObj.optInt("code");

                        if (resCode == 0) {
                            // isNull is true for both a missing tk and an explicit JSON null, so
                            // only a real value replaces AppController.appLabel. That label is a
                            // shared static value.
                            if (!responseObj.isNull("tk")) {
                                AppController.appLabel = responseObj.optString("tk");
                            }

                            JSONArray pageArr = responseObj.optJSONArray("data");
                            if (pageArr != null && pageArr.length() != 0) {
                                pageList = PageEntity.listFromJson(pageArr);

                                if (pageList != null && pageList.size() != 0) {
                                    AdConfigStore.getInstance().saveOwnedPages(accessToken, pageList, type);
                                }

                                // After an empty data array, a non-zero code or an empty reply,
                                // the method falls through and returns what the cache gave, which
                                // may be an empty list rather than null.
                                return pageList;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getOwnedPagesListing", ex);
        }
        return pageList;
    }

    /**
     * Builds a new list of the non-null pages whose store field equals 1, in input order, and
     * leaves the input list unchanged. A null or empty input gives an empty list, not null.
     */
    public ArrayList<PageEntity> filterActivePages(ArrayList<PageEntity> pageList) {
        ArrayList<PageEntity> result = null;

        try {
            result = new ArrayList<>();

            if (pageList == null || pageList.size() == 0) {
                return result;
            }

            for (int i = 0; i < pageList.size(); i++) {
                PageEntity page = pageList.get(i);
                if (page != null) {
                    if (page.store == 1) {
                        result.add(page);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return result;
    }

    /**
     * Sorts the given list in place by customAudienceId and returns the same list object.
     * IdComparator sorts in ascending order, so desc true leaves the ids ascending and desc false
     * reverses them: ids 5, 2, 9 become 2, 5, 9 for true and 9, 5, 2 for false. Lists with fewer
     * than two entries, and null, are returned unchanged.
     */
    public ArrayList<CustomAudienceEntity> sortAudiencesById(ArrayList<CustomAudienceEntity> audienceList, boolean desc) {
        try {
            if (audienceList == null || audienceList.size() < 2) {
                return audienceList;
            }

            // Collections.sort is stable, so audiences with equal ids keep their relative order
            // until the reversal below flips them.
            Collections.sort(audienceList, new IdComparator());

            if (!desc) {
                Collections.reverse(audienceList);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return audienceList;
    }

    /**
     * Follows the same cache-then-fetch path as getOwnedPages, keyed by access token and pageId,
     * and here pageId is sent to the server. Unlike the page fetch, a zero-code reply returns at
     * once even when data is missing or empty, handing back the cached value, which may be null or
     * an empty list.
     */
    public ArrayList<Product> getOwnedProducts(String pageId) {
        ArrayList<Product> productList = null;

        try {
            String accessToken = UserProfileManager.getInstance().getAccessToken();
            if (accessToken != null && accessToken.trim().length() != 0) {
                productList = AdConfigStore.getInstance().getOwnedProducts(accessToken, pageId);
                if (productList == null || productList.size() == 0) {
                    String apiUrl = "https://ads.example/zaapi/getOwnedProducts";

                    Bundle params = new Bundle();
                    params.putString("pageId", pageId);

                    String response = ApiManager.getInstance().request(apiUrl, params, 2);
                    if (response != null && response.length() != 0) {
                        JSONObject responseObj = new JSONObject(response);
                        int resCode = responseObj.optInt("code");

                        if (resCode == 0) {
                            if (!responseObj.isNull("tk")) {
                                AppController.appLabel = responseObj.optString("tk");
                            }

                            JSONArray dataArr = responseObj.optJSONArray("data");
                            if (dataArr != null && dataArr.length() != 0) {
                                // Only a non-empty parsed list is cached, so an empty result is
                                // fetched again on the next call.
                                productList = Product.fromJsonArray(dataArr);

                                if (productList != null && productList.size() != 0) {
                                    AdConfigStore.getInstance().saveOwnedProducts(accessToken, pageId, productList);
                                }
                            }

                            return productList;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getOwnedProductsListing", ex);
        }
        return productList;
    }

    /**
     * Sorts in place with NameComparator and returns the same list; as in sortAudiencesById, desc
     * false reverses the ascending order. Lists with fewer than two entries, and null, are
     * returned unchanged.
     */
    public ArrayList<CustomAudienceEntity> sortAudiencesByName(ArrayList<CustomAudienceEntity> audienceList, boolean desc) {
        try {
            if (audienceList == null || audienceList.size() < 2) {
                return audienceList;
            }

            Collections.sort(audienceList, new NameComparator());

            if (!desc) {
                Collections.reverse(audienceList);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return audienceList;
    }

    /**
     * Registers an already uploaded file url under fileName and returns the parsed reply as it is,
     * including when its code is non-zero, so callers must check the code themselves. Returns null
     * for a blank url, an empty reply or a reply that is not valid JSON.
     */
    public JSONObject saveUserFile(String fileUrl, String fileName) {
        JSONObject responseObj = null;
        try {
            if (fileUrl != null && fileUrl.trim().length() != 0) {
                String apiUrl = "https://ads.example/zaapi/UserFileUpload";

                Bundle params = new Bundle();
                params.putString("filename", fileName);
                params.putString("fileurl", fileUrl);

                String response = ApiManager.getInstance().request(apiUrl, params, 1);
                if (response != null && response.length() != 0) {
                    responseObj = new JSONObject(response);
                    int resCode = responseObj.optInt("code");
                    // A failure code is only logged together with the server's msg text.
                    if (resCode != 0) {
                        String msg = responseObj.optString("msg");
                        Logger.debug(TAG, "Insert file to db error: " + msg);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "doUpdateUserFile", ex);
        }

        return responseObj;
    }

    /**
     * Posts to the same SaveAudience endpoint as saveAudience, but with catype 3, targeting given
     * as raw JSON, and a required non-blank name. It reports only success or failure, not the new
     * audience id.
     */
    public boolean saveAudienceTargeting(String audienceName, JSONObject adTargeting) {
        try {
            if (adTargeting != null && audienceName != null && audienceName.trim().length() != 0) {
                String apiUrl = "https://ads.example/Ad/SaveAudience";

                Bundle params = new Bundle();
                params.putString("name", audienceName);
                params.putString("catype", String.valueOf(3));
                params.putString("targeting", adTargeting.toString());

                String response = ApiManager.getInstance().request(apiUrl, params, 1);
                if (response != null && response.length() != 0) {
                    JSONObject responseObj = new JSONObject(response);
                    int resCode = responseObj.optInt("code");

                    if (resCode == 0) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return false;
    }

    /**
     * Counterpart of offsetSoutheast: a heading of -45 degrees equals 315, which is northwest, so
     * the two results lie the same distance from latLng on opposite sides.
     */
    public LatLng offsetNorthwest(LatLng latLng, double km) {
        double distance = 1000 * km;
        LatLng latlng = SphericalUtil.computeOffset(latLng, distance, -45);
        Logger.debug(TAG, "NW " + latlng.latitude + " | " + latlng.longitude + " | radius " + km);
        return latlng;
    }

    /**
     * Estimates reach from provinces only; no location circles and no priceType are sent, unlike
     * estimateAudienceByLocation. Location and os must still be non-null. A null or empty province
     * list sends an empty provinces value instead of failing.
     */
    public AudienceEstimateEntity estimateAudienceByProvince(AdTargetingEntity adTargetingEntity, int adType) {
        try {
            if (adTargetingEntity != null && adTargetingEntity.location != null && adTargetingEntity.os != null) {
                String provinceStr = "";

                LocationEntity locationObj = adTargetingEntity.location;

                if (locationObj != null && locationObj.provinces != null && locationObj.provinces.size() != 0) {
                    ArrayList<ProvinceEntity> provinceList = locationObj.provinces;
                    if (provinceList == null || provinceList.size() == 0) {
                        return null;
                    }

                    for (ProvinceEntity preview : provinceList) {
                        if (preview != null) {
                            if (provinceStr.length() != 0) {
                                provinceStr += ",";
                            }

                            provinceStr += String.valueOf(preview.provinceId);
                        }
                    }
                }

                String apiUrl = "https://ads.example/zaapi/AlternateEstimateAudience";

                Bundle params = new Bundle();
                params.putString("gender", String.valueOf(adTargetingEntity.gender));
                params.putString("platform", adTargetingEntity.getOsNames());
                params.putString("agerange", adTargetingEntity.getAgeRangeValues());
                params.putString("provinces", provinceStr);
                params.putString("adType", String.valueOf(adType));

                String response = ApiManager.getInstance().request(apiUrl, params, 1);
                if (response != null && response.length() != 0) {
                    JSONObject responseObj = new JSONObject(response);
                    int resCode = responseObj.optInt("Code");
                    if (resCode == 0) {
                        AudienceEstimateEntity audienceEstimateResultObj = AudienceEstimateEntity.fromJson(responseObj);
                        return audienceEstimateResultObj;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return null;
    }

    /**
     * Returns the stored selector list and, when the store has none, fills the store from
     * builder.json first. A list that is found is saved back before it is returned. Null means
     * neither the store nor builder.json produced a list.
     */
    public ArrayList<CampaignSelectorEntity> getCampaignSelectors() {
        ArrayList<CampaignSelectorEntity> campaignSelectorList = null;

        try {
            campaignSelectorList = AdConfigStore.getInstance().getCampaignSelectorList();

            if (campaignSelectorList != null) {
                AdConfigStore.getInstance().saveCampaignSelectorList(campaignSelectorList);

                return campaignSelectorList;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();
                if (loadLocalBuilderConfigReport) {
                    campaignSelectorList = AdConfigStore.getInstance().getCampaignSelectorList();
                    if (campaignSelectorList == null) {
                        return campaignSelectorList;
                    }

                    AdConfigStore.getInstance().saveCampaignSelectorList(campaignSelectorList);
                    return campaignSelectorList;
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return campaignSelectorList;
    }

    /**
     * Uploads a local image and returns the server path that the reply puts in msg. A blank path,
     * a directory or missing file, a file over the limit, an empty reply or a non-zero code all
     * give null. A successful reply without msg gives an empty string.
     */
    public String uploadImage(String localPath) {
        try {
            if (localPath == null || localPath.trim().length() == 0) {
                return null;
            }

            File file = new File(localPath);

            if (!file.isFile()) {
                Logger.error(TAG, "File is not exist");
                return null;
            }

            long fileSize = file.length();
            // The limit is 2000 * 1024 = 2,048,000 bytes and is inclusive: a file of exactly that
            // size is uploaded, while one byte more is refused.
            long limit = 2000 * 1024;

            if (fileSize > limit) {
                Logger.error(TAG, "File size limit exceeds");
                return null;
            }

            String apiUrl = "https://ads.example/zaapi/UploadCrop";
            String response = ApiManager.getInstance().uploadImage(localPath, apiUrl);

            if (response != null && response.length() != 0) {
                JSONObject responseObj = new JSONObject(response);
                int resCode = responseObj.optInt("code");

                if (resCode == 0) {
                    if (!responseObj.isNull("tk")) {
                        AppController.appLabel = responseObj.optString("tk");
                    }

                    String filePath = responseObj.optString("msg", "");

                    return filePath;
                } else {
                    Logger.debug(TAG, "Upload Image failed: " + responseObj.optString("msg"));
                    return null;
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "doUploadFile", ex);
        }
        return null;
    }

    /**
     * Follows the same flow as uploadImage but has no size check, and on success msg holds the
     * server path of the video.
     */
    public String uploadVideo(String localPath) {
        try {
            if (localPath == null || localPath.trim().length() == 0) {
                return null;
            }

            File file = new File(localPath);

            if (!file.isFile()) {
                Logger.error(TAG, "File is not exist");
                return null;
            }

            String apiUrl = "https://ads.example/zaapi/uploadVideo";
            // Videos are sent with ApiManager.uploadFile, while images use ApiManager.uploadImage.
            String response = ApiManager.getInstance().uploadFile(localPath, apiUrl);

            if (response != null && response.length() != 0) {
                JSONObject responseObj = new JSONObject(response);
                int resCode = responseObj.optInt("code");

                if (resCode == 0) {
                    if (!responseObj.isNull("tk")) {
                        AppController.appLabel = responseObj.optString("tk");
                    }

                    String filePath = responseObj.optString("msg", "");

                    return filePath;
                } else {
                    Logger.debug(TAG, "Upload video failed: " + responseObj.optString("msg"));
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "doUploadFile", ex);
        }
        return null;
    }

    /**
     * Returns the cached packages, or fetches them when the cache is null or empty. On an empty
     * reply, a non-zero code or an empty data array, the cached value is returned, which may be an
     * empty list.
     */
    public ArrayList<AdPackageEntity> getAdPackages() {
        ArrayList<AdPackageEntity> adPackageList = null;

        try {
            adPackageList = AdConfigStore.getInstance().getBidAdsPackages();
            if (adPackageList == null || adPackageList.size() == 0) {
                String apiUrl = "https://ads.example/zaapi/getAdsPackages";

                JSONObject params = new JSONObject();
                params.put("Highlight", 1);
                params.put("Status", 3);

                // The filter values Highlight 1 and Status 3 are serialised into one JSON object
                // string and sent as the single data field rather than as separate form fields.
                Bundle payload = new Bundle();
                payload.putString("data", params.toString());

                String response = ApiManager.getInstance().request(apiUrl, payload, 2);
                if (response != null && response.length() != 0) {
                    JSONObject responseObj = new JSONObject(response);
                    int resCode = responseObj.optInt("code");

                    if (resCode == 0) {
                        JSONArray packageArr = responseObj.optJSONArray("data");

                        if (packageArr != null && packageArr.length() != 0) {
                            adPackageList = AdPackageEntity.fromJsonArray(packageArr);

                            if (adPackageList != null && adPackageList.size() != 0) {
                                // Only a non-empty list is cached, so an empty result leads to
                                // another fetch on the next call.
                                AdConfigStore.getInstance().saveBidAdsPackages(adPackageList);
                            }

                            return adPackageList;
                        }
                    }

                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return adPackageList;
    }

    /**
     * Returns the stored product campaign, loading builder.json into the store when nothing is
     * stored. A stored value is saved back before it is returned; the other config getters below
     * follow the same pattern. Null means neither source supplied the value.
     */
    public AdCampaign getProductConfig() {
        AdCampaign productConfig = null;
        try {
            productConfig = AdConfigStore.getInstance().getAdProductConfig();

            if (productConfig != null) {
                AdConfigStore.getInstance().saveAdProductConfig(productConfig);
                return productConfig;
            } else {
                // loadBuilderConfig stores every section its chain reaches, so this call also
                // refills other configs, not only the product one.
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();
                if (loadLocalBuilderConfigReport) {
                    productConfig = AdConfigStore.getInstance().getAdProductConfig();
                    if (productConfig == null) {
                        return productConfig;
                    }
                    AdConfigStore.getInstance().saveAdProductConfig(productConfig);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return productConfig;
    }

    /**
     * Returns a local path for the image at url, downloading it into the image directory only when
     * that file is not already there. Returns null for a blank url, when no attempt leaves a file,
     * or on an exception.
     */
    public String downloadImage(String url) {
        String resLocalPath = null;

        try {
            if (url != null && url.trim().length() != 0) {
                // The local name joins the hash of the whole url to its last path segment, so
                // a/c.jpg and b/c.jpg get separate files, and only the same url finds its file.
                String fileName = Integer.toHexString(url.hashCode()) + "_" + new File(url).getName();
                String localPath = StorageManager.getInstance().getImageDir() + fileName;
                String path = localPath;
                boolean isExists = StorageManager.getInstance().fileExists(localPath);
                if (!isExists) {
                    String filePath = path;
                    // Success is judged only by the file existing afterwards, and downloadFile's
                    // own result is not checked; this gives at most four attempts in total.
                    ApiManager.getInstance().downloadFile(url, path);

                    // Retry the download up to three more times
                    if (!new File(filePath).exists()) {
                        for (int i = 0; i < 3; i++) {
                            ApiManager.getInstance().downloadFile(url, path);

                            if (new File(filePath).exists()) {
                                break;
                            }
                        }
                    }

                    // A file left by any attempt, including the last, counts as success; if the
                    // file is still missing after all four attempts, null is returned.
                    if (!new File(filePath).exists()) {
                        return resLocalPath;
                    } else {
                        resLocalPath = filePath;
                    }
                } else {
                    resLocalPath = path;
                }
            } else {
                Logger.debug(TAG, "Url null");
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return resLocalPath;
    }

    /**
     * Reads the zads_offer campaign by the same store-then-builder.json path as getProductConfig,
     * saving a stored value back on each call.
     */
    public AdCampaign getOfferConfig() {
        AdCampaign offerConfig = null;
        try {
            offerConfig = AdConfigStore.getInstance().getAdOfferConfig();

            if (offerConfig != null) {
                AdConfigStore.getInstance().saveAdOfferConfig(offerConfig);
                return offerConfig;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();
                if (loadLocalBuilderConfigReport) {
                    offerConfig = AdConfigStore.getInstance().getAdOfferConfig();
                    if (offerConfig == null) {
                        return offerConfig;
                    }

                    AdConfigStore.getInstance().saveAdOfferConfig(offerConfig);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return offerConfig;
    }

    /**
     * Works like downloadImage but uses the video directory and names the local file with only the
     * url's last path segment. Two urls ending in clip.mp4 therefore map to the same file, and the
     * second call returns the first call's file without downloading.
     */
    public String downloadVideo(String url) {
        String resLocalPath = null;

        try {
            if (url != null && url.trim().length() != 0) {
                String fileName = new File(url).getName();

                String localPath = StorageManager.getInstance().getVideoDir() + fileName;

                String path = localPath;

                boolean isExists = StorageManager.getInstance().fileExists(localPath);

                if (!isExists) {
                    String filePath = path;

                    ApiManager.getInstance().downloadFile(url, path);

                    // Retry the download up to three more times
                    if (!new File(filePath).exists()) {
                        for (int i = 0; i < 3; i++) {
                            ApiManager.getInstance().downloadFile(url, path);

                            if (new File(filePath).exists()) {
                                break;
                            }
                        }
                    }

                    if (!new File(filePath).exists()) {
                        return resLocalPath;
                    } else {
                        resLocalPath = filePath;
                    }
                } else {
                    resLocalPath = path;
                }
            } else {
                Logger.debug(TAG, "Video url null");
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return resLocalPath;
    }

    /**
     * Reads the zads_zoa campaign by the same store-then-builder.json path, saving a stored value
     * back on each call; null if neither source has it.
     */
    public AdCampaign getZoaConfig() {
        AdCampaign zoaConfig = null;
        try {
            zoaConfig = AdConfigStore.getInstance().getAdZoaConfig();

            if (zoaConfig != null) {
                AdConfigStore.getInstance().saveAdZoaConfig(zoaConfig);
                return zoaConfig;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();

                if (loadLocalBuilderConfigReport) {
                    zoaConfig = AdConfigStore.getInstance().getAdZoaConfig();

                    if (zoaConfig == null) {
                        return zoaConfig;
                    }

                    AdConfigStore.getInstance().saveAdZoaConfig(zoaConfig);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return zoaConfig;
    }

    /**
     * Reads the zads_website campaign by the same store-then-builder.json path; a stored value is
     * written back before it is returned.
     */
    public AdCampaign getWebsiteConfig() {
        AdCampaign websiteConfig = null;
        try {
            websiteConfig = AdConfigStore.getInstance().getAdWebsiteConfig();

            if (websiteConfig != null) {
                AdConfigStore.getInstance().saveAdWebsiteConfig(websiteConfig);
                return websiteConfig;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();
                if (loadLocalBuilderConfigReport) {
                    websiteConfig = AdConfigStore.getInstance().getAdWebsiteConfig();

                    if (websiteConfig == null) {
                        return websiteConfig;
                    }

                    AdConfigStore.getInstance().saveAdWebsiteConfig(websiteConfig);
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return websiteConfig;
    }

    /**
     * Reads the zads_website_nzoa campaign by the same store-then-builder.json path; null if
     * builder.json cannot be loaded or lacks it.
     */
    public AdCampaign getWebsiteNzoaConfig() {
        AdCampaign WebsiteNzoaConfig = null;
        try {
            WebsiteNzoaConfig = AdConfigStore.getInstance().getAdWebsiteNoOaConfig();

            if (WebsiteNzoaConfig != null) {
                AdConfigStore.getInstance().saveAdWebsiteNoOaConfig(WebsiteNzoaConfig);
                return WebsiteNzoaConfig;

            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();

                if (loadLocalBuilderConfigReport) {
                    WebsiteNzoaConfig = AdConfigStore.getInstance().getAdWebsiteNoOaConfig();

                    if (WebsiteNzoaConfig == null) {
                        return WebsiteNzoaConfig;
                    }

                    AdConfigStore.getInstance().saveAdWebsiteNoOaConfig(WebsiteNzoaConfig);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return WebsiteNzoaConfig;
    }

    /**
     * Reads the zad_topcate placement by the same store-then-builder.json path as the campaign
     * configs; a stored value is saved back on each call.
     */
    public AdPlacement getTopCate() {
        AdPlacement top = null;
        try {
            top = AdConfigStore.getInstance().getAdTopCateConfig();

            if (top != null) {
                AdConfigStore.getInstance().saveAdTopCateConfig(top);
                return top;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();

                if (loadLocalBuilderConfigReport) {
                    top = AdConfigStore.getInstance().getAdTopCateConfig();

                    if (top == null) {
                        return top;
                    }

                    AdConfigStore.getInstance().saveAdTopCateConfig(top);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return top;
    }

    /**
     * Reads the zads_video campaign by the same store-then-builder.json path, saving a stored
     * value back before returning it.
     */
    public AdCampaign getVideoConfig() {
        AdCampaign videoConfig = null;
        try {
            videoConfig = AdConfigStore.getInstance().getAdVideoConfig();

            if (videoConfig != null) {
                AdConfigStore.getInstance().saveAdVideoConfig(videoConfig);
                return videoConfig;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();

                if (loadLocalBuilderConfigReport) {
                    videoConfig = AdConfigStore.getInstance().getAdVideoConfig();

                    if (videoConfig == null) {
                        return videoConfig;
                    }

                    AdConfigStore.getInstance().saveAdVideoConfig(videoConfig);
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return videoConfig;
    }

    /**
     * Reads the zads_video_nzoa campaign, the last section in the builder.json chain, so a load
     * that stores it has stored every other section too.
     */
    public AdCampaign getVideoNzoaConfig() {
        AdCampaign videoNzoaConfig = null;
        try {
            videoNzoaConfig = AdConfigStore.getInstance().getAdVideoNoOaConfig();

            if (videoNzoaConfig != null) {
                AdConfigStore.getInstance().saveAdVideoNoOaConfig(videoNzoaConfig);
                return videoNzoaConfig;
            } else {
                boolean loadLocalBuilderConfigReport = loadBuilderConfig();

                if (loadLocalBuilderConfigReport) {
                    videoNzoaConfig = AdConfigStore.getInstance().getAdVideoNoOaConfig();

                    if (videoNzoaConfig == null) {
                        return videoNzoaConfig;
                    }

                    AdConfigStore.getInstance().saveAdVideoNoOaConfig(videoNzoaConfig);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return videoNzoaConfig;
    }

    /**
     * Delegates to AdConfigStore.clear and only logs a failure; files in the image, video and crop
     * directories are not touched here.
     */
    public void clear() {
        try {
            AdConfigStore.getInstance().clear();
        } catch (Exception ex) {
            Logger.error(TAG, "clear", ex);
        }
    }

    /**
     * Fetches the preset audiences on every call, with no cache, and reads the result code from
     * "Code". Returns null for an empty reply, a non-zero code or an empty data array.
     */
    public ArrayList<CustomAudienceEntity> getPresetAudiences() {
        ArrayList<CustomAudienceEntity> customAudienceList = null;
        try {
            String apiUrl = "https://ads.example/zaapi/getListPreset";

            Bundle params = new Bundle();

            String response = ApiManager.getInstance().request(apiUrl, params, 2);
            if (response != null && response.length() != 0) {
                JSONObject responseObj = new JSONObject(response);
                int resCode = responseObj.optInt("Code");
                if (resCode == 0) {
                    JSONArray audienceArr = responseObj.optJSONArray("data");
                    if (audienceArr != null && audienceArr.length() != 0) {
                        customAudienceList = CustomAudienceEntity.fromJsonArray(audienceArr);
                        return customAudienceList;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return customAudienceList;
    }

    /**
     * Reads builder.json from the storage root and stores its sections through
     * validateBuilderConfig. Returns false for a blank or null read, a read error, or any section
     * that fails to store. The config getters and the selector lookups call it whenever the store
     * lacks their value.
     */
    public boolean loadBuilderConfig() {
        try {
            String filePath = StorageManager.getInstance().getRootPath() + "/builder.json";
            String strBuilderConfig = FileUtils.readFile(filePath);

            if (strBuilderConfig != null && strBuilderConfig.trim().length() != 0) {
                boolean validateReport = validateBuilderConfig(strBuilderConfig);

                return validateReport;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return false;
    }

    /**
     * Raw Comparator that orders CustomAudienceEntity by customAudienceId in ascending order.
     * Comparing the values as Long avoids the overflow that subtracting two ids could cause. Any
     * other element type makes compare throw ClassCastException.
     */
    class IdComparator implements Comparator {

        public int compareIds(CustomAudienceEntity obj1, CustomAudienceEntity obj2) {
            return Long.valueOf(obj1.customAudienceId).compareTo(Long.valueOf(obj2.customAudienceId));
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareIds((CustomAudienceEntity) o1, (CustomAudienceEntity) o2);
        }
    }

    /**
     * Orders CustomAudienceEntity by name with String.compareTo, which compares UTF-16 code units
     * and is case-sensitive, so Zed sorts before alpha and B before a.
     */
    class NameComparator implements Comparator {

        public int compareNames(CustomAudienceEntity obj1, CustomAudienceEntity obj2) {
            return String.valueOf(obj1.name).compareTo(String.valueOf(obj2.name));
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((CustomAudienceEntity) o1, (CustomAudienceEntity) o2);
        }
    }

    /**
     * Orders CampaignSelectorEntity by index in ascending order; validateBuilderConfig uses it
     * before saving the selector list. Selectors with equal indexes keep their file order because
     * Collections.sort is stable.
     */
    class OrderComparator implements Comparator {

        public int compareOrders(CampaignSelectorEntity obj1, CampaignSelectorEntity obj2) {
            return Integer.valueOf(obj1.index).compareTo(Integer.valueOf(obj2.index));
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareOrders((CampaignSelectorEntity) o1, (CampaignSelectorEntity) o2);
        }
    }
}
