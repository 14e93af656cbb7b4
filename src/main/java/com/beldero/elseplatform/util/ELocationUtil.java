/*
 * Compares a new location fix with the current best one by age and accuracy, where a smaller
 * accuracy value means a tighter fix.
 */
package com.beldero.elseplatform.util;

import android.location.Location;

/**
 * Decides whether a new location fix is worth keeping over the current one.
 */
public class ELocationUtil {

	/**
	 * In milliseconds: 1000 * 60 * 2 = 120000.
	 */
	private static final long TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * A fix is better when there is none yet, when it is much newer, when it is newer and not less
	 * accurate, or when it is more accurate.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		// For example, a fix three minutes newer wins even when it is less accurate, and a fix
		// with a smaller accuracy value wins even if it is older.
		if (timeDelta > TWO_MINUTES || accuracyDelta < 0) {
			return true;
		}
		// Otherwise only a newer fix of exactly equal accuracy wins.
		return timeDelta > 0 && accuracyDelta == 0;
	}
}
