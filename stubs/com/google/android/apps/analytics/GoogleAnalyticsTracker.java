package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the analytics SDK's tracker. It sends nothing: each hit is logged under the tag
 * "GoogleAnalyticsTracker" with the account of the session.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String mAccountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		mAccountId = accountId;
		Log.d(TAG, "session started for " + accountId);
	}

	/**
	 * Hits are only logged, whereas the SDK queues them for dispatch to Google Analytics.
	 */
	public void trackPageView(String page) {
		Log.d(TAG, mAccountId + " page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, mAccountId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
