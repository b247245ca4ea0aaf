/*
 * Groups an ad's image, price, ad info, app info, targeting and auction settings, each parsed by
 * its own type from a key of the same name. AdDetailEntity builds one from its Settings object and
 * writes it back through toJson.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AdSettings {
	public MediaInfo image;
	public AdPriceEntity price;
	public ZaloAd adInfo;
	public StringHolderEntity appInfo;
	public AdTargetingEntity targeting;
	public AuctionEntity auction;
	
	/**
	 * Every part starts as a fresh default instance, so a key missing from the JSON leaves that
	 * default in place rather than null.
	 */
	public AdSettings() {
		this.image = new MediaInfo();
		this.price = new AdPriceEntity();
		this.adInfo = new ZaloAd();
		this.appInfo = new StringHolderEntity();
		this.targeting = new AdTargetingEntity();
		this.auction = new AuctionEntity();
	}
	
	/**
	 * Returns null for a null object. Each sub-object replaces its default only when its key holds
	 * a JSON object. For example, input with only Price keeps the default image, ad info, app
	 * info, targeting and auction.
	 */
	public static AdSettings fromJson(JSONObject obj) {
		AdSettings item = null;
		try {
			if (obj == null) return item;
			
			item = new AdSettings();
			
			JSONObject jsonImg = obj.optJSONObject("Image");
			if (jsonImg != null) {
				item.image = MediaInfo.parse(jsonImg);
			}
			
			JSONObject jsonPrice = obj.optJSONObject("Price");
			if (jsonPrice != null) {
				item.price = AdPriceEntity.fromJson(jsonPrice);
			}
			
			JSONObject jsonAdInfo = obj.optJSONObject("AdInfo");
			if (jsonAdInfo != null) {
				item.adInfo = ZaloAd.parse(jsonAdInfo);
			}
			
			JSONObject jsonAppInfo = obj.optJSONObject("AppInfo");
			if (jsonAppInfo != null) {
				item.appInfo = StringHolderEntity.fromJson(jsonAppInfo);
			}
			
			JSONObject jsonTargeting = obj.optJSONObject("Targeting");
			if (jsonTargeting != null) {
				item.targeting = AdTargetingEntity.fromJson(jsonTargeting);
			}
			
			JSONObject jsonAuction = obj.optJSONObject("Auction");
			if (jsonAuction != null) {
				item.auction = AuctionEntity.fromJson(jsonAuction);
			}
		}
		catch (Exception e) {
            Logger.logException(TAG, e);
        }
		return item;
	}
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("Image", this.image.toJson());
			obj.put("Price", this.price.toJson());
			obj.put("AdInfo", this.adInfo.toJson());
			obj.put("AppInfo", this.appInfo.toJson());
			obj.put("Targeting", this.targeting.toJson());
		} catch (Exception ex) {
			Logger.logException(AdSettings.TAG, "to json", ex);
		}
		return obj;
	}
	
	private static final String TAG = "i";
}
