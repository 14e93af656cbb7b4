// Small replacement of the Clusterkraf map clustering library (no registry serves it), working on the GoogleMap stand-in.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/** Hears a tap on a cluster's marker. */
public interface OnMarkerClickDownstreamListener {
	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
