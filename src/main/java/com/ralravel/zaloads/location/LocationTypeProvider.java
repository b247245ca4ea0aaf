/*
 * Builds a fixed two-entry list of location types, pairing each numeric id with a localized label
 * read from string resources. A process-wide instance keeps the Context passed to the first
 * getInstance call.
 */
package com.ralravel.zaloads.location;

import android.content.Context;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.Tag;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class LocationTypeProvider {
	private static final String TAG = "a";

	private static LocationTypeProvider instance = null;
	private Context context;

	public LocationTypeProvider(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Lazily created; the ctx given to later calls is ignored once an instance exists.
	 */
	public static LocationTypeProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocationTypeProvider(ctx);
		}
		return instance;
	}

	public ArrayList<Tag> getLocationTypes() {
		// location type ids: 80002 = provinces, 80001 = specific location
		ArrayList<Tag> listing = null;
		try {
			// With a null context the method returns null rather than an empty list; when filled,
			// the province entry always comes first.
			if (context != null) {
				listing = new ArrayList<Tag>();

				// provinces
				Tag provinceType = new Tag(80002, context.getString(R.string.zad__tv_province));
				listing.add(provinceType);

				// specify location
				Tag specifyLocationType = new Tag(80001,
						context.getString(R.string.zad__tv_specific_location));
				listing.add(specifyLocationType);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}

		return listing;
	}
}
