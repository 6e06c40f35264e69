/*
 * Shows one location on a map with a marker, using the position, title and description that
 * newInstance stores in the arguments. onCreateView reads them back once the map view exists, then
 * initMap zooms the camera to level 16 on the point and adds the marker. Tapping the marker's info
 * window opens a geo search for the description. Any error during setup only shows a toast.
 */
package com.seldera.reverselookupplus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MyMapFragment extends SupportMapFragment {
 
	/**
	 * Set in onCreateView from the arguments, then read by initMap and the info-window listener.
	 */
	private LatLng latLon;
	private Marker myMarker;
	private String desc, title;
 
	/**
	 * Position, title and description are kept in the arguments, so a recreated fragment still has
	 * them, and read when the view is created.
	 */
	public static MyMapFragment newInstance(LatLng position, String title, String description) {
		MyMapFragment frag = new MyMapFragment();
		
		Bundle args = new Bundle();
		args.putDouble("latitude", position.latitude);
		args.putDouble("longitude", position.longitude);
		args.putString("desc", description);
		args.putString("title", title);
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Bundle.getDouble returns 0.0 for a missing key, so absent coordinates put the map at
		// 0,0.
		latLon = new LatLng(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
		desc = getArguments().getString("desc");
		title = getArguments().getString("title");
		v.setBackgroundColor(getResources().getColor(R.color.ab_bg));
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		initMap();
		return v;
	}
	
	/**
	 * Must run after latLon, title and desc are set. If any call here throws, including getMap,
	 * the rest of the setup is skipped and a toast is shown.
	 */
	private void initMap() {
		try {
			UiSettings settings = getMap().getUiSettings();
			settings.setAllGesturesEnabled(true);
			settings.setCompassEnabled(true);
			
			getMap().moveCamera(CameraUpdateFactory
				.newLatLngZoom(latLon, 16));
			
			// Puts a marker at the center of the map
			myMarker = getMap().addMarker(
					new MarkerOptions().title(title).snippet(desc)
						.position(latLon));
	
			getMap().setBuildingsEnabled(true);
			getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker arg0) {
					// The geo:0,0?q= form asks a maps app to search the encoded description text.
					// The intent is started only when some activity can handle it.
					Uri myURI = Uri.parse("geo:0,0?q=" + Uri.encode(desc));
					Intent intent  = new Intent(Intent.ACTION_VIEW);  
					intent.setData(myURI);
					if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					    startActivity(intent);
					}
				}
				
			});
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Sorry, an unexpected error occured while initializing the map. Please contact Sample Studio if this persists.", Toast.LENGTH_LONG).show();
		}
	}
 
	/**
	 * Returns true for every marker, but opens the info window only for the marker stored by
	 * initMap.
	 */
	public boolean onMarkerClick(Marker marker) {
		if (marker.equals(myMarker)) {
			marker.showInfoWindow();
			
		}
		return true;
	}
}
