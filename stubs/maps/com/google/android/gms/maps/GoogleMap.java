// Stand-in for Google Maps (not served for this support-library code here): draws nothing; it keeps what it
// is given (markers, polylines, map type, last camera update) and logs each call.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * addMarker and addPolyline return nothing here, whereas in Google Maps they return the drawn
 * Marker and Polyline; animateCamera stores the update like moveCamera instead of animating.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    public static final int MAP_TYPE_TERRAIN = 3;
    private static final String TAG = "GoogleMap";

    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public CameraUpdate camera;

    public void setMapType(int type) {
        Log.i(TAG, "setMapType " + type);
        mapType = type;
    }

    public void addMarker(MarkerOptions options) {
        Log.i(TAG, "addMarker " + options.title + " " + options.position);
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        Log.i(TAG, "addPolyline " + options.points.size() + " points");
        polylines.add(options);
    }

    public void clear() {
        Log.i(TAG, "clear");
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        Log.i(TAG, "moveCamera " + update);
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        Log.i(TAG, "animateCamera " + update);
        camera = update;
    }
}
