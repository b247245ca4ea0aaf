// Stand-in for Google Maps' BitmapDescriptor (the served play-services-maps versions are
// androidx-based): a marker image, here a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
