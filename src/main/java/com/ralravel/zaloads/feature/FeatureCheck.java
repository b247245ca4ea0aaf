/*
 * Reports whether the feature is on by returning the result of AdTemplateRenderer.prepareAd(1).
 */
package com.ralravel.zaloads.feature;

import com.ralravel.zaloads.cache2.AdTemplateRenderer;

public class FeatureCheck {

	public static boolean isFeatureEnabled(){
		boolean enable = AdTemplateRenderer.getInstance().prepareAd(1);
		return enable;
	}
}
