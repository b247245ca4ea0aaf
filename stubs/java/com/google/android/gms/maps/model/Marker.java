// Stand-in for Google Maps' Marker (the served play-services-maps versions are androidx-based): a
// marker shown on a GoogleMap until remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Collection<Marker> shownOn;

    /** Made by GoogleMap.addMarker, which adds it to shownOn. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.position = options.position;
        this.icon = options.icon;
        this.shownOn = shownOn;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
