// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps), which is not served
// here. Nothing is drawn: it keeps the markers added (with their tags), the info-window click
// listener and the camera position, so the host can look at them and tap an info window through
// the listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        this.cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers added so far, in order (stand-in only). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The listener an info-window tap goes to (stand-in only). */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }
}
