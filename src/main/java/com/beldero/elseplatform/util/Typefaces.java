/*
 * Loads fonts from the app's assets and caches them in a static map keyed by asset path, so each
 * path is read from assets once and the same Typeface is returned afterwards.
 */
package com.beldero.elseplatform.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts of the assets folder, each loaded once.
 */
public class Typefaces {

	private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

	public static Typeface get(Context context, String assetPath) {
		// The lock covers both the lookup and the load, so two threads cannot both load the same
		// path.
		synchronized (sCache) {
			Typeface typeface = sCache.get(assetPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				sCache.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}
