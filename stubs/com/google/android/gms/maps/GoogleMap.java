/*
 * Stand-in for Google Play services maps, which need Google Play services on a device: only the
 * members the app calls. The map page is a plain view showing its marker and camera as text.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final TextView view;
    private MarkerOptions marker;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        marker = options;
        show();
        return new Marker(options.getPosition());
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) cameraZoom = update.zoom;
        show();
    }

    private void show() {
        String text = "Map of " + cameraTarget.latitude + ", " + cameraTarget.longitude + " at zoom " + cameraZoom;
        if (marker != null) {
            text = marker.getTitle() + "\n" + marker.getSnippet() + "\n" + marker.getPosition().latitude + ", "
                    + marker.getPosition().longitude + "\n\n" + text;
        }
        view.setText(text);
    }
}
