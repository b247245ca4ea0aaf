// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model; the served play-services-maps
// versions are androidx-based). android-maps-utils' SphericalUtil links against its (double, double)
// constructor and its latitude/longitude fields.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    /** latitude is clamped to [-90, 90], longitude wrapped into [-180, 180). */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = longitude >= -180.0 && longitude < 180.0 ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
