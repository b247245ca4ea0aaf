// Stand-in for Google Maps' OnMapReadyCallback (the served play-services-maps versions are
// androidx-based).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
