/*
 * Reads boolean flags from resources, so each build's resource set decides whether extra address
 * fields appear and whether the map zoom is limited.
 */
package com.beldero.elseplatform;

import android.content.Context;

/**
 * The settings of this build of the app.
 */
public class EConfiguration {

	public static boolean hasExtraAddressFields(Context context) {
		return context.getResources().getBoolean(R.bool.has_extra_address_fields);
	}

	public static boolean isLimitMapZoom(Context context) {
		return context.getResources().getBoolean(R.bool.limit_map_zoom);
	}
}
