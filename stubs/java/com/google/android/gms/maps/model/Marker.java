// Stand-in for Google Maps: a marker that the map keeps in memory.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap mMap;
	private final MarkerOptions mOptions;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	public void remove() {
		mMap.getMarkers().remove(this);
	}
}
