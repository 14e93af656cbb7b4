// Small replacement of the Clusterkraf map clustering library (no registry serves it), working on the GoogleMap stand-in.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Input points that lie close together; shown as one marker at the first point's position. */
public class ClusterPoint {
	private final List<InputPoint> mPoints = new ArrayList<InputPoint>();

	ClusterPoint(InputPoint first) {
		mPoints.add(first);
	}

	void add(InputPoint point) {
		mPoints.add(point);
	}

	public int size() {
		return mPoints.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return mPoints.get(index);
	}

	public boolean containsInputPoint(InputPoint point) {
		return mPoints.contains(point);
	}

	public LatLng getMapPosition() {
		return mPoints.get(0).getMapPosition();
	}
}
