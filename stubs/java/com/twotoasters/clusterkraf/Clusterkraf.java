// Small replacement of the Clusterkraf map clustering library (no registry serves it), working on the GoogleMap stand-in.
package com.twotoasters.clusterkraf;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the input points that lie within CLUSTER_DISTANCE_METERS of a cluster's first point into
 * that cluster and adds one marker a cluster to the map; a marker tap goes to the options'
 * OnMarkerClickDownstreamListener with its cluster.
 */
public class Clusterkraf {
	/**
	 * Clusters once, when the object is built, by a fixed ground distance from each cluster's
	 * first point. The real Clusterkraf joins points by their on-screen pixel distance and
	 * clusters again when the camera moves.
	 */
	static final float CLUSTER_DISTANCE_METERS = 5000;

	private final GoogleMap mMap;
	private final Map<Marker, ClusterPoint> mClusters = new HashMap<Marker, ClusterPoint>();

	public Clusterkraf(GoogleMap map, final Options options, ArrayList<InputPoint> points) {
		mMap = map;
		for (ClusterPoint cluster : cluster(points)) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			if (options.getMarkerOptionsChooser() != null) {
				options.getMarkerOptionsChooser().choose(markerOptions, cluster);
			}
			mClusters.put(map.addMarker(markerOptions), cluster);
		}
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				OnMarkerClickDownstreamListener listener = options.getOnMarkerClickDownstreamListener();
				return listener != null && listener.onMarkerClick(marker, mClusters.get(marker));
			}
		});
	}

	private static List<ClusterPoint> cluster(List<InputPoint> points) {
		List<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		float[] distance = new float[1];
		for (InputPoint point : points) {
			ClusterPoint home = null;
			for (ClusterPoint cluster : clusters) {
				LatLng first = cluster.getMapPosition();
				Location.distanceBetween(first.latitude, first.longitude,
						point.getMapPosition().latitude, point.getMapPosition().longitude, distance);
				if (distance[0] <= CLUSTER_DISTANCE_METERS) {
					home = cluster;
					break;
				}
			}
			if (home == null) {
				clusters.add(new ClusterPoint(point));
			} else {
				home.add(point);
			}
		}
		return clusters;
	}

	/** Removes this Clusterkraf's markers from the map. */
	public void clear() {
		for (Marker marker : mClusters.keySet()) {
			marker.remove();
		}
		mClusters.clear();
	}
}
