/*
 * Holds two sets of sixteen long counters, read from the "iAgeGender" and "cAgeGender" JSON
 * objects. Each set is keyed by the strings "71" through "86", and each value is copied field by
 * field into the matching i- or c-prefixed member.
 */
package com.ralravel.zaloads.entity;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONObject;

public class AgeGenderStats {

	private static final String logTag = "z";

	/**
	 * Sixteen counters filled from the "iAgeGender" object, one per key; a key absent from the
	 * JSON leaves its field at 0.
	 */
	public long iAgeGender71;
	public long iAgeGender72;
	public long iAgeGender73;
	public long iAgeGender74;
	public long iAgeGender75;
	public long iAgeGender76;
	public long iAgeGender77;
	public long iAgeGender78;
	public long iAgeGender79;
	public long iAgeGender80;
	public long iAgeGender81;
	public long iAgeGender82;
	public long iAgeGender83;
	public long iAgeGender84;
	public long iAgeGender85;
	public long iAgeGender86;
	
	/**
	 * Sixteen counters filled from the "cAgeGender" object, using the same key order as the
	 * iAgeGender fields.
	 */
	public long cAgeGender71;
	public long cAgeGender72;
	public long cAgeGender73;
	public long cAgeGender74;
	public long cAgeGender75;
	public long cAgeGender76;
	public long cAgeGender77;
	public long cAgeGender78;
	public long cAgeGender79;
	public long cAgeGender80;
	public long cAgeGender81;
	public long cAgeGender82;
	public long cAgeGender83;
	public long cAgeGender84;
	public long cAgeGender85;
	public long cAgeGender86;
	
	public static AgeGenderStats parse(JSONObject jsonData) {

		AgeGenderStats stats = null;

		try {
			if (jsonData != null) {

				JSONObject iAgeGender = jsonData.optJSONObject("iAgeGender");
				JSONObject cAgeGender = jsonData.optJSONObject("cAgeGender");
				
				// Both nested objects must be present. If either is missing or is not a JSON
				// object, no instance is created and parse returns null, even when the other set
				// has data.
				if(iAgeGender != null && cAgeGender != null) {
					stats = new AgeGenderStats();
					
					// optLong gives 0 for an absent key and for a value it cannot read as a
					// number. For example, {"71":5} sets iAgeGender71 to 5 and leaves iAgeGender72
					// through iAgeGender86 at 0.
					stats.iAgeGender71 = iAgeGender.optLong("71");
					stats.iAgeGender72 = iAgeGender.optLong("72");
					stats.iAgeGender73 = iAgeGender.optLong("73");
					stats.iAgeGender74 = iAgeGender.optLong("74");
					stats.iAgeGender75 = iAgeGender.optLong("75");
					stats.iAgeGender76 = iAgeGender.optLong("76");
					stats.iAgeGender77 = iAgeGender.optLong("77");
					stats.iAgeGender78 = iAgeGender.optLong("78");
					stats.iAgeGender79 = iAgeGender.optLong("79");
					stats.iAgeGender80 = iAgeGender.optLong("80");
					stats.iAgeGender81 = iAgeGender.optLong("81");
					stats.iAgeGender82 = iAgeGender.optLong("82");
					stats.iAgeGender83 = iAgeGender.optLong("83");
					stats.iAgeGender84 = iAgeGender.optLong("84");
					stats.iAgeGender85 = iAgeGender.optLong("85");
					stats.iAgeGender86 = iAgeGender.optLong("86");
					
					// Same mapping for the second object: key "71" feeds cAgeGender71, and so on
					// up to "86".
					stats.cAgeGender71 = cAgeGender.optLong("71");
					stats.cAgeGender72 = cAgeGender.optLong("72");
					stats.cAgeGender73 = cAgeGender.optLong("73");
					stats.cAgeGender74 = cAgeGender.optLong("74");
					stats.cAgeGender75 = cAgeGender.optLong("75");
					stats.cAgeGender76 = cAgeGender.optLong("76");
					stats.cAgeGender77 = cAgeGender.optLong("77");
					stats.cAgeGender78 = cAgeGender.optLong("78");
					stats.cAgeGender79 = cAgeGender.optLong("79");
					stats.cAgeGender80 = cAgeGender.optLong("80");
					stats.cAgeGender81 = cAgeGender.optLong("81");
					stats.cAgeGender82 = cAgeGender.optLong("82");
					stats.cAgeGender83 = cAgeGender.optLong("83");
					stats.cAgeGender84 = cAgeGender.optLong("84");
					stats.cAgeGender85 = cAgeGender.optLong("85");
					stats.cAgeGender86 = cAgeGender.optLong("86");
				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return stats;
	}

}
