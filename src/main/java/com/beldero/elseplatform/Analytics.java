/*
 * Sends one Google Analytics event hit built from the given category, action and label, through a
 * tracker configured by R.xml.analytics.
 */
package com.beldero.elseplatform;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Reports what the person does to Google Analytics.
 */
public class Analytics {

	public static void trackCustomEvent(Context context, String category, String action, String label) {
		// A tracker is requested again on every call; nothing is kept between events.
		GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics).send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
}
