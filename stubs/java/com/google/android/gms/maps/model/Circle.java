// Stand-in for Google Maps' Circle (the served play-services-maps versions are androidx-based): a
// circle shown on a GoogleMap until remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final Collection<Circle> shownOn;

    /** Made by GoogleMap.addCircle, which adds it to shownOn. */
    public Circle(CircleOptions options, Collection<Circle> shownOn) {
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.shownOn = shownOn;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
