// Small replacement of the Clusterkraf map clustering library (no registry serves it), working on the GoogleMap stand-in.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

/** A point to show on the map, with the object it stands for. */
public class InputPoint {
	private final LatLng mMapPosition;
	private final Object mTag;

	public InputPoint(LatLng mapPosition, Object tag) {
		mMapPosition = mapPosition;
		mTag = tag;
	}

	public LatLng getMapPosition() {
		return mMapPosition;
	}

	public Object getTag() {
		return mTag;
	}
}
