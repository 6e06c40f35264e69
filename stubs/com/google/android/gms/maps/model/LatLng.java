/*
 * Stand-in for Google Play services maps, which need Google Play services on a device: only the
 * members the app calls. The map page is a plain view showing its marker and camera as text.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
