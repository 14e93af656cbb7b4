/*
 * Looks up a place name as up to three geocoded addresses on a background thread, then passes the
 * list to a listener. The caller builds the task with a context and an optional listener, and runs
 * it with the name as the first argument. doInBackground asks a Geocoder built from that context,
 * and onPostExecute hands over the result.
 */
package com.beldero.elseplatform.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class DownloadDestinationsTask extends AsyncTask<String, Void, List<Address>> {

	private DownloadDestinationsTaskListener downloadDestinationsTaskListener;
    private Context mContext;
	public DownloadDestinationsTask(Context context,DownloadDestinationsTaskListener downloadDestinationsTaskListener) {
		this.downloadDestinationsTaskListener = downloadDestinationsTaskListener;
        mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<Address> doInBackground(String... destinations) {
        List<Address> addresses = null;
        Geocoder geoCoder = new Geocoder(mContext);
        try
        {
            // Only the first string is read and any further arguments are ignored. A null name
            // skips the lookup, so the listener receives null.
            String location_name = destinations[0];
            Log.d("DownloadDestinationsTask", "locationName " + location_name);
            if(location_name != null) {
                // The 3 caps how many matches come back. If an IOException is thrown here,
                // addresses stays null rather than becoming an empty list.
                addresses = geoCoder.getFromLocationName(location_name, 3);
            }
        }catch(IOException e)
        {
            e.printStackTrace();
        }

        return addresses;
	}

	@Override
	protected void onPostExecute(List<Address> targetAddressInfoList) {

		// With no listener the result is simply dropped.
		if (this.downloadDestinationsTaskListener != null) {
			this.downloadDestinationsTaskListener.onDestinationsFound(targetAddressInfoList);
		}
	}

	public static interface DownloadDestinationsTaskListener {
		public void onDestinationsFound(List<Address> addresses);
	}
}
