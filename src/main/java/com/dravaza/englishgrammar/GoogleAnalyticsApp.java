/*
 * Creates analytics trackers lazily and caches them, one per TrackerName key, all built from the
 * same ga_tracking_id string resource.
 */
package com.dravaza.englishgrammar;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/** The application: hands out one analytics tracker per name. */
public class GoogleAnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two callers cannot both miss the cache and build two trackers for one
	 * key.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(getResources().getString(R.string.ga_tracking_id));
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
