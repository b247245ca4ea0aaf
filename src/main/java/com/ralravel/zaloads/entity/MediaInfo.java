/*
 * Converts media details (logo, cover and video URLs, plus video duration) between JSON objects
 * with capitalised keys and MediaInfo fields. parse reads those keys, and toJson writes the same
 * ones plus an "ExtraUrls" array.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MediaInfo {

	private static final String logTag = "r";
	
	public String logoUrl = "";
	public String portraitCoverUrl = "";
	public String landscapeCoverUrl = "";
	public String videoUrl = "";
	public int videoDuration = 0;
	
	/**
	 * Not filled by parse; it stays the empty list from this initializer unless callers add to it.
	 */
	public ArrayList<String> extraUrls = new ArrayList<String>();
	
	public static MediaInfo parse(JSONObject jsonObject) {
		
		MediaInfo mediaInfo = null;
		
		try {
			if(jsonObject != null) {
				mediaInfo = new MediaInfo();
				
				// Each missing key falls back to the empty string or 0, matching the field
				// initializers.
				mediaInfo.logoUrl = jsonObject.optString("LogoUrl", "");
				mediaInfo.portraitCoverUrl = jsonObject.optString("PortraitCoverUrl", "");
				mediaInfo.landscapeCoverUrl = jsonObject.optString("LandscapeCoverUrl", "");
				mediaInfo.videoUrl = jsonObject.optString("VideoUrl", "");
				mediaInfo.videoDuration = jsonObject.optInt("VideoDuration", 0);
				
			}
		}
		catch(Exception e) {
			Logger.logException(logTag, e);
		}
		
		return mediaInfo;
	}
	
	public JSONObject toJson() {
		
		JSONObject jsonMediaInfo = null;
		
		try{
			jsonMediaInfo = new JSONObject();
			// Any URL field set to null is left out of the output, since org.json's put removes a
			// key whose value is null.
			jsonMediaInfo.put("LogoUrl", logoUrl);
			jsonMediaInfo.put("PortraitCoverUrl", portraitCoverUrl);
			jsonMediaInfo.put("LandscapeCoverUrl", landscapeCoverUrl);
			jsonMediaInfo.put("VideoUrl", videoUrl);
			jsonMediaInfo.put("VideoDuration", videoDuration);
			JSONArray jsonExtraUrls = new JSONArray();
			// A null or empty extraUrls still produces an empty "ExtraUrls" array, so the key is
			// present either way.
			if(extraUrls != null) {
				if(extraUrls.size() != 0) {
					for(int i = 0; i < extraUrls.size(); i++) {
						jsonExtraUrls.put(extraUrls.get(i));
					}
				}
			}
			jsonMediaInfo.put("ExtraUrls", jsonExtraUrls);
		}
		catch(Exception e) {
			Logger.logException(logTag, "to json", e);
		}
		
		return jsonMediaInfo;
	}

}
