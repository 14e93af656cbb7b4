/*
 * A lazily created singleton: downloadBusToursWithListener queries Parse in the background and, on
 * success, stores the result that getBusTours returns from then on. Callers either read the stored
 * list or start a download and wait for the callback.
 */
package com.beldero.elseplatform.helper;

import com.beldero.elseplatform.data.EBusTour;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the data that the map screens load once: the bus tours.
 */
public class EMapDataManager {

	private static EMapDataManager mInstance;
	private ArrayList<EBusTour> mBusTours;

	public interface OnBusTourListener {
		void onDownloadBusTours(ArrayList<EBusTour> busTours);
	}

	/**
	 * Creates the instance on first call, with no locking.
	 */
	public static EMapDataManager getInstance() {
		if (mInstance == null) {
			mInstance = new EMapDataManager();
		}
		return mInstance;
	}

	/**
	 * Null until a download succeeded.
	 */
	public ArrayList<EBusTour> getBusTours() {
		return mBusTours;
	}

	/**
	 * Loads the bus tours ordered by label; a given listener is always called back, with an empty
	 * list when the download fails.
	 */
	public void downloadBusToursWithListener(final OnBusTourListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("BusTour");
		query.orderByAscending("label");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// A fresh list per call, so a failed download hands an empty list to the listener
				// but keeps an earlier stored list in place.
				ArrayList<EBusTour> busTours = new ArrayList<EBusTour>();
				if (e == null) {
					for (ParseObject object : objects) {
						// A row without a label gives a tour whose label is null.
						busTours.add(new EBusTour(object.getString("label")));
					}
					mBusTours = busTours;
				}
				if (listener != null) {
					listener.onDownloadBusTours(busTours);
				}
			}
		});
	}
}
