/*
 * Shows a single-choice dialog of map types with the map's current type checked. Picking one
 * applies it to the map at once, stores it through Prefs under ELSE_MAP_TYPE and closes the
 * dialog.
 */
package com.beldero.elseplatform.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.maps.GoogleMap;

/**
 * Lets the person pick the map's type; the choice is kept for the next start.
 */
public class MapTypeManager {

	/**
	 * Parallel arrays: name i labels type i, so both must keep the same order and length.
	 */
	private static final String[] TYPE_NAMES = {"Normal", "Satellite", "Terrain", "Hybrid"};
	private static final int[] TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN,
			GoogleMap.MAP_TYPE_HYBRID};

	private final Context mContext;
	private final GoogleMap mMap;

	public MapTypeManager(Context context, GoogleMap map) {
		mContext = context;
		mMap = map;
	}

	public void showDialog() {
		// Stays 0, meaning Normal, when the map's type isn't one of the four.
		int checked = 0;
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == mMap.getMapType()) {
				checked = i;
			}
		}
		new AlertDialog.Builder(mContext)
				.setTitle("Map type")
				.setSingleChoiceItems(TYPE_NAMES, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mMap.setMapType(TYPES[which]);
						// The stored value is the GoogleMap type constant, not the list position.
						Prefs.saveIntValue(mContext, TYPES[which], Prefs.ELSE_MAP_TYPE);
						dialog.dismiss();
					}
				})
				.show();
	}
}
