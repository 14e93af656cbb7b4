// Small replacement of the Clusterkraf map clustering library (no registry serves it), working on the GoogleMap stand-in.
package com.twotoasters.clusterkraf;

/** How Clusterkraf shows and handles its clusters. */
public class Options {

	public enum ClusterClickBehavior {
		NO_OP
	}

	private ClusterClickBehavior mClusterClickBehavior = ClusterClickBehavior.NO_OP;
	private MarkerOptionsChooser mMarkerOptionsChooser;
	private OnMarkerClickDownstreamListener mOnMarkerClickDownstreamListener;
	private boolean mMaximumZoomLevel;

	/**
	 * The value is stored but never read here, so tapping a cluster never zooms, unlike
	 * Clusterkraf's zoom-to-bounds behavior.
	 */
	public void setClusterClickBehavior(ClusterClickBehavior behavior) {
		mClusterClickBehavior = behavior;
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
		mMarkerOptionsChooser = chooser;
	}

	public MarkerOptionsChooser getMarkerOptionsChooser() {
		return mMarkerOptionsChooser;
	}

	public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
		mOnMarkerClickDownstreamListener = listener;
	}

	public OnMarkerClickDownstreamListener getOnMarkerClickDownstreamListener() {
		return mOnMarkerClickDownstreamListener;
	}

	/** Whether the map's zoom is to be limited. */
	public void setMaximumZoomLevel(boolean limitZoom) {
		mMaximumZoomLevel = limitZoom;
	}
}
