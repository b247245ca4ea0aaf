/*
 * Builds display text for location targeting. targetDescription returns a single string resource
 * when isLocationTarget is set. Otherwise it returns a province-target resource, a newline and the
 * comma-separated names from locationNames.
 */
package com.ralravel.zaloads.entity;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;

public class TargetLocation {

    public static final String tag = "bb";

    public boolean isLocationTarget;
    public LocationEntity locations;

    public TargetLocation() {
        isLocationTarget = false;
        locations = new LocationEntity();
    }

    public String locationNames() {
        // No locations or no provinces gives an empty string, so the province description then
        // ends with a bare newline.
        if (locations == null || locations.provinces == null
                || locations.provinces.size() == 0) {
            return "";
        }

        StringBuilder sbLocations = new StringBuilder();
        for (int i = 0; i < locations.provinces.size(); i++) {
            // The separator depends on the text built so far, so an empty first name suppresses
            // the next comma: names "" and "A" give "A".
            if (sbLocations.toString().length() != 0) {
                sbLocations.append(", ");
            }
            sbLocations.append(locations.provinces.get(i).provinceName);
        }

        return sbLocations.toString();
    }

    public String targetDescription() {
        if (isLocationTarget) {
            return AppController.getInstance().getAppContext()
                    .getString(R.string.zad__tv_location_target);
        }
        return AppController.getInstance().getAppContext()
                .getString(R.string.zad__tv_province_target)
                + "\n" + locationNames();
    }
}
