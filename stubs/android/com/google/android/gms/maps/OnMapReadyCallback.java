// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms:play-services-maps), which is
// not served here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
