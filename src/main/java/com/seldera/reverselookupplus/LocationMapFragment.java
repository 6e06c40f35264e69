/*
 * Shows one marker on a map for a location, title and snippet given to newInstance. The values
 * travel in the fragment arguments and are read back in onViewCreated. That method then calls
 * getMapAsync, which leads to onMapReady, where the marker is placed and the camera moved to it.
 */
package com.seldera.reverselookupplus;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    private LatLng location;
    private String title, snippet;
    private boolean animateCamera = false;

    public LocationMapFragment() {

    }

    /**
     * The values are kept in the fragment arguments, so a fragment recreated by the framework
     * still has its location and title.
     */
    public static LocationMapFragment newInstance(LatLng location, String title, String snippet) {
        LocationMapFragment fragment = new LocationMapFragment();
        Bundle args = new Bundle();
        args.putDouble("latitude", location.latitude);
        args.putDouble("longitude", location.longitude);
        args.putString("snippet", snippet);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // getArguments() has to be non-null here, so the fragment must be built through
        // newInstance; one made with the bare constructor fails on this line.
        location = new LatLng(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
        snippet = getArguments().getString("snippet");
        title = getArguments().getString("title");
        // animateCamera is set only on a first creation, not when the fragment is restored from
        // saved state.
        if (savedInstanceState == null) {
            animateCamera = true;
        }
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The 0,0 fallback keeps the marker call working if location was never set.
        LatLng mapTarget = location;
        if (mapTarget == null) {
            mapTarget = new LatLng(0, 0);
        }
        if (animateCamera) {
            CameraUpdateFactory.newLatLng(mapTarget);
            CameraUpdateFactory.zoomTo(15);

        }
        MarkerOptions markerOptions = new MarkerOptions().position(mapTarget).title(title).snippet(snippet);
        Marker marker = map.addMarker(markerOptions);

        // On every map-ready callback the camera jumps, without animation, to the marker at zoom
        // 14.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14);
        map.moveCamera(cameraUpdate);
    }
}
