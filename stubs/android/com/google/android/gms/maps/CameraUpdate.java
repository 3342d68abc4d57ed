// Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps), which is not
// served here. It carries the camera position the map moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
