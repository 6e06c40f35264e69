/*
 * Stand-in for Google Play services maps, which need Google Play services on a device: only the
 * members the app calls. The map page is a plain view showing its marker and camera as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /** Null keeps the camera's target; NaN keeps its zoom. */
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
