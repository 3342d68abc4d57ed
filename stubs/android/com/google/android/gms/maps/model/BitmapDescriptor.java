// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps), which is not
// served here. It only names the drawable resource of a marker icon; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
