// Small replacement of the Clusterkraf map clustering library (no registry serves it), working on the GoogleMap stand-in.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

/** Sets the title and icon of a cluster's marker. */
public abstract class MarkerOptionsChooser {
	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
