// Stand-in for Google Play services location: the settings of a location request.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Ignored here; the library stores each setting.
	 */
	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
