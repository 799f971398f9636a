/*
 * Returns the shared analytics tracker, and starts its session on the first call only. Every call
 * logs the page name.
 */
package com.cydenex.d33p.helper;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Hands out the analytics tracker, its session started on first use.
 */
public class ActivityTracker {

	/**
	 * Static and read under the class lock, so two first calls cannot both start a session.
	 */
	private static boolean sessionStarted = false;

	public static synchronized GoogleAnalyticsTracker getTracker(Context context, String page) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		if (!sessionStarted) {
			tracker.startNewSession(Constants.ANALYTICS_ACCOUNT_ID, context.getApplicationContext());
			sessionStarted = true;
		}
		Helper.GALOG("Tracker:" + page);
		return tracker;
	}
}
