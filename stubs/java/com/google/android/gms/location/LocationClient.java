// Stand-in for Google Play services' LocationClient: connects at once and answers the device's
// last known fix from the platform LocationManager (gps first, then network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	/**
	 * failedListener is dropped: no connection failure is ever reported.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mConnected) {
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Location getLastLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Empty: no update ever reaches the listener, unlike the real client.
	 */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
	}
}
