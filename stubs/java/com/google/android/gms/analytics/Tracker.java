// Stand-in for Google Analytics (no analytics service here): hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> hit) {
	}
}
