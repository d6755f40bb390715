// Stand-in for Google Maps (not served for this support-library code here): what getMapAsync calls back.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
