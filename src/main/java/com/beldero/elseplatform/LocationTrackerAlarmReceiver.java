/*
 * Each alarm tick reads the tracking flag and the previous position from one preferences file,
 * takes the cached GPS location or else the network one, adds the leg's distance and stores the
 * new position in one editor, then posts the coordinates to the updateLocation cloud function
 * without waiting for it.
 */
package com.beldero.elseplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Fired by EMainActivity's tracking alarm: while tracking, adds the way from the last fix to
 * "totalDistanceInMeters" and sends the device's position to the server.
 */
public class LocationTrackerAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "LocationTracker";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences("com.elseglobe.prefs", Context.MODE_PRIVATE);
		// Nothing happens unless tracking is switched on and someone is logged in; the flag
		// defaults to off.
		if (!preferences.getBoolean("currentlyTracking", false) || ParseUser.getCurrentUser() == null) {
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only cached locations are read and no new request is made, so a device with no location
		// yet simply skips this tick.
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		// The first reading only records a start point; otherwise the distance from the 0,0
		// defaults to the device would be counted.
		if (preferences.getBoolean("firstTimeGettingPosition", true)) {
			editor.putBoolean("firstTimeGettingPosition", false);
		} else {
			Location previous = new Location("");
			// Positions are kept as floats, so the previous point keeps about seven significant
			// digits and each leg's distance carries that rounding.
			previous.setLatitude(preferences.getFloat("previousLatitude", 0));
			previous.setLongitude(preferences.getFloat("previousLongitude", 0));
			editor.putFloat("totalDistanceInMeters", preferences.getFloat("totalDistanceInMeters", 0) + location.distanceTo(previous));
		}
		editor.putFloat("previousLatitude", (float) location.getLatitude());
		editor.putFloat("previousLongitude", (float) location.getLongitude());
		// apply writes in the background but updates the in-memory values at once, so the next
		// tick reads the new position.
		editor.apply();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("lat", location.getLatitude());
		params.put("lng", location.getLongitude());
		// The result is only logged; a failed upload is not retried, and the distance has already
		// been saved.
		ParseCloud.callFunctionInBackground("updateLocation", params, new FunctionCallback<String>() {
			@Override
			public void done(String response, ParseException e) {
				Log.d(TAG, "location sent: " + response + " " + e);
			}
		});
	}
}
