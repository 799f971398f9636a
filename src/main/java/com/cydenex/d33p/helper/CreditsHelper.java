/*
 * Stores credits in the default shared preferences under two keys: bought flex credits and the
 * free allowance, which defaults to FREE_CREDITS. Spending and buying both go through
 * setCurrentFlexCredits. The purchased flag decides whether a negative count may eat into the free
 * allowance.
 */
package com.cydenex.d33p.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Credits, kept in the app's preferences: the bought ones (flex credits) and the free allowance a
 * new install starts with.
 */
public class CreditsHelper {

	private static final String PREFS_KEY_FLEX_CREDITS = "flex_credits";
	private static final String PREFS_KEY_FREE_CREDITS = "free_credits";

	private static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static int getCurrentFlexCredits(Context c) {
		return prefs(c).getInt(PREFS_KEY_FLEX_CREDITS, 0);
	}

	public static int getFreeCredits(Context c) {
		return prefs(c).getInt(PREFS_KEY_FREE_CREDITS, Constants.FREE_CREDITS);
	}

	/**
	 * Stores the bought credits. A conversion passes the count less one (purchased false): below
	 * zero, no bought credit was left, so the credit comes off the free allowance instead.
	 */
	public static void setCurrentFlexCredits(Context c, int credits, boolean purchased) {
		SharedPreferences.Editor editor = prefs(c).edit();
		// For example, flex 0 and free 5: a conversion passes -1, which leaves free 4 and flex 0.
		// With free 0, max keeps the allowance at 0. Both values are written by the one commit.
		if (credits < 0 && !purchased) {
			editor.putInt(PREFS_KEY_FREE_CREDITS, Math.max(0, getFreeCredits(c) + credits));
			credits = 0;
		}
		editor.putInt(PREFS_KEY_FLEX_CREDITS, credits).commit();
	}

	public static void addCredits(Context c, int credits) {
		// purchased is true, so this path never changes the free allowance.
		setCurrentFlexCredits(c, getCurrentFlexCredits(c) + credits, true);
	}
}
