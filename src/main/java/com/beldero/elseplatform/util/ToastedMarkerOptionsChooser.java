/*
 * Picks the title and icon for each clusterkraf marker. A cluster of several users gets a plural
 * count title and an icon by its size, and a single point gets its user's name and the user icon.
 * Any cluster that contains the input point given to the constructor gets the logo icon instead,
 * whatever its size, while keeping its title.
 */
package com.beldero.elseplatform.util;

import android.content.Context;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

/**
 * The markers of the map: a cluster of users shows their count, a single user their name; the
 * cluster that holds the given point has its own icon.
 */
public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {

	/**
	 * Icons for cluster sizes 2 to 10, indexed by size minus 2; larger clusters share the last
	 * one.
	 */
	private static final int[] CLUSTER_ICONS = {R.drawable.multiple_else_logo2, R.drawable.multiple_else_logo3,
			R.drawable.multiple_else_logo4, R.drawable.multiple_else_logo5, R.drawable.multiple_else_logo6,
			R.drawable.multiple_else_logo7, R.drawable.multiple_else_logo8, R.drawable.multiple_else_logo9,
			R.drawable.multiple_else_logo10};

	private final Context mContext;
	private final InputPoint mInputPoint;

	public ToastedMarkerOptionsChooser(Context context, InputPoint inputPoint) {
		mContext = context;
		mInputPoint = inputPoint;
	}

	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		int size = clusterPoint.size();
		int icon;
		if (size > 1) {
			markerOptions.title(mContext.getResources().getQuantityString(R.plurals.count_points, size, size));
			// For example, size 2 gives index 0 and size 7 gives 5, while size 25 is capped at 10
			// and gives index 8.
			icon = CLUSTER_ICONS[Math.min(size, 10) - 2];
		} else {
			// Each point's tag must be an ElseUser; any other tag throws ClassCastException here.
			markerOptions.title(((ElseUser) clusterPoint.getPointAtOffset(0).getTag()).getName());
			icon = R.drawable.map_user;
		}
		// Checked last, so it overrides the icon chosen above.
		if (clusterPoint.containsInputPoint(mInputPoint)) {
			icon = R.drawable.else_logo;
		}
		markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));
	}
}
