/*
 * Drives the settings tab of a launched MainActivity under Robolectric and checks what its
 * controls leave behind. It covers the files and photo rows left after each clear choice, the
 * helper's visibility and the disable_helper preference, the store page opened for each screen
 * kind, and the login label after an unexpected result. clear() and fullVersionPage() click
 * through the AlertDialog that each button opens. rows() reads the photo table through a fresh
 * DatabaseHelper, so each check sees what is on disk rather than any state held by the activity.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.htc.view.DisplaySetting;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends Host {

	/** Settings' clear, the item chosen and confirmed. */
	private static void clear(Activity settings, int item) {
		// Opens the clear dialog; the item picked next is a position in its list, 0 or 1 in the
		// tests below.
		settings.findViewById(R.id.clear).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the confirm posted to the main looper, so that work has finished before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts photo rows that match a raw SQL condition pasted after WHERE, so "1" counts every
	 * row. Cursor and database are both closed before returning, so each call opens and releases
	 * its own connection.
	 */
	private static int rows(Context context, String where) {
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT _id FROM photo WHERE " + where, null);
		int rows = c.getCount();
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void clearBeautifiedDeletesThe3DFilesAndKeepsThePhotos() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Makes one photo on disk with its row; the .jps checked below sits in the same folder,
		// and its name ends in the same 1 that is passed here.
		File picture = DeviceTest.saveRow(context, 1, null, null);
		File jps = new File(picture.getParent(), "d33p-app-for-android-1.jps");
		// Item 0 of the clear dialog, on the tab at index 4.
		clear(tab(launch(), 4), 0);
		assertFalse(jps.exists());
		assertTrue(picture.exists());
		// The row outlives this clear and only its beautified file name is emptied: one row is
		// left, with filename_beautified NULL.
		assertEquals(1, rows(context, "filename_beautified IS NULL"));
	}

	@Test
	public void clearDownloadedDeletesEveryFileAndRow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File picture = DeviceTest.saveRow(context, 1, null, null);
		// Item 1 also removes the picture itself, unlike item 0.
		clear(tab(launch(), 4), 1);
		assertFalse(picture.exists());
		assertFalse(new File(picture.getParent(), "d33p-app-for-android-1.jps").exists());
		// WHERE 1 matches every row, so 0 means the table is empty.
		assertEquals(0, rows(context, "1"));
	}

	@Test
	public void showHelperAndTheCheckboxThatDisablesItAtTheNextStart() throws Exception {
		MainActivity main = launch();
		View helper = main.findViewById(R.id.helper_frame_wrapper);
		// The helper is closed with its cross before the settings tab is opened, so its VISIBLE
		// state below comes from show_helper.
		main.findViewById(R.id.helper_cross).performClick();
		Activity settings = tab(main, 4);
		assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.ver_num)).getText().toString());
		settings.findViewById(R.id.show_helper).performClick();
		assertEquals(View.VISIBLE, helper.getVisibility());
		// Showing the helper also loads main.html from the app's assets into its WebView.
		assertEquals("file:///android_asset/html/main.html",
				shadowOf((WebView) main.findViewById(R.id.helper_webview)).getLastLoadedUrl());

		View checkbox = settings.findViewById(R.id.disable_helper_checkbox);
		// Two clicks are made, and the preference must be true after both. getBoolean falls back
		// to false when the key was never written, so the check fails if the clicks store nothing.
		checkbox.performClick();
		checkbox.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("disable_helper", false));
		// A fresh MainActivity must honour the stored preference and keep the helper GONE.
		MainActivity next = (MainActivity) start(new Intent(main, MainActivity.class));
		assertEquals(View.GONE, next.findViewById(R.id.helper_frame_wrapper).getVisibility());
	}

	/**
	 * Clicks get-full-version, then the first Button inside the dialog's view, and returns the
	 * Intent that the settings activity started. getNextStartedActivity takes that Intent off
	 * Robolectric's queue, so a second call sees only the next start.
	 */
	private static Intent fullVersionPage(Activity settings) {
		settings.findViewById(R.id.get_full_version_button).performClick();
		first(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), Button.class).performClick();
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void getFullVersionOpensTheStorePageForTheScreenKind() throws Exception {
		MainActivity main = launch();
		Activity settings = tab(main, 4);
		assertEquals(Constants.RED_CYAN_URL, fullVersionPage(settings).getDataString());
		// With htc.3d.panel set to true, the DisplaySetting class no longer throws
		// NoClassDefFoundError, and the same button now opens the parallax-barrier page.
		System.setProperty(DisplaySetting.PANEL_PROPERTY, "true");
		assertEquals(Constants.PARALLAX_BARRIER_URL, fullVersionPage(settings).getDataString());
		// Both store intents came from the settings activity; MainActivity itself started nothing.
		assertNull(shadowOf((Activity) main).getNextStartedActivity());
	}

	@Test
	public void aResultWithNoSignInUnderWayIsLeftAlone() throws Exception {
		MainActivity main = launch();
		TextView login = (TextView) tab(main, 4).findViewById(R.id.facebook_login);
		// A result reaches MainActivity while no Facebook sign-in was begun. The label must stay
		// untouched and keep the fb_login text.
		answer(main, 7, null);
		assertEquals(main.getString(R.string.fb_login), login.getText().toString());
	}
}
