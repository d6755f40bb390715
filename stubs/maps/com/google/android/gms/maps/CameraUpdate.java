// Stand-in for Google Maps (not served for this support-library code here): where the camera is to go: a box with
// a padding in pixels, or a camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;
    public final CameraPosition position;

    CameraUpdate(LatLngBounds bounds, int padding, CameraPosition position) {
        this.bounds = bounds;
        this.padding = padding;
        this.position = position;
    }

    @Override
    public String toString() {
        return position != null ? position.toString() : bounds + " padding " + padding;
    }
}
