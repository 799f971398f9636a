/*
 * Tests the start of the app and the photo database, using Host to launch and drive it. Launching
 * goes from the splash through the restart check to MainActivity and its tabs, the helper overlay
 * and the back key's way to the quit dialog. The database tests make an old version-1 table and
 * expect launch to upgrade it, and exercise DatabaseHelper's cached-photo checks on rows inserted
 * by hand.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.cydenex.d33p.helper.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends Host {

	@Test
	public void splashOpensMainActivityWithFiveTabsAndTheHelper() throws Exception {
		MainActivity main = launch();
		// The tab widget has five tabs, the first one shown is a FeaturedFragment activity, and
		// index 4 is SettingsActivity.
		assertEquals(5, main.getTabWidget().getChildCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof FeaturedFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.helper_frame_wrapper).getVisibility());
		assertTrue(tab(main, 4) instanceof SettingsActivity);
	}

	@Test
	public void crossAndBackHideTheHelperThenBackAsksToQuit() throws Exception {
		MainActivity main = launch();
		View helper = main.findViewById(R.id.helper_frame_wrapper);
		main.findViewById(R.id.helper_cross).performClick();
		assertEquals(View.GONE, helper.getVisibility());

		// The helper is shown again so that the first back has something to hide; the second back,
		// with nothing left to hide, asks to quit.
		helper.setVisibility(View.VISIBLE);
		back(main);
		assertEquals(View.GONE, helper.getVisibility());

		back(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(quit);
		assertEquals(main.getString(R.string.quit_confirm), shadowOf(quit).getMessage().toString());
		// Before the positive button the activity is not finishing, and after it and an idle it
		// is.
		assertFalse(main.isFinishing());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashAddsTheNewColumnsToAnOldPhotoTable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A version-1 database with the old column set is made before launch, so launch has to add
		// the missing columns up to COLUMN_COUNT.
		SQLiteDatabase old = context.openOrCreateDatabase("fbphoto", 0, null);
		old.execSQL("CREATE TABLE photo (_id INTEGER PRIMARY KEY, pid TEXT, filename TEXT, filename_beautified TEXT, "
				+ "owner TEXT, src TEXT, srcBig TEXT, timestamp LONG, owner_first_name TEXT, owner_last_name TEXT)");
		old.setVersion(1);
		old.close();
		launch();
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM photo", null);
		assertEquals(DatabaseHelper.COLUMN_COUNT, c.getColumnCount());
		c.close();
		// A table that is up to date is left as it is.
		DatabaseHelper.updateDBTOV2(db);
		db.close();
	}

	@Test
	public void cachedPhotoChecksLookAtThePhotoIdAndTheFramedFile() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues row = new ContentValues();
		// A row with only photoId counts as cached and framed, but not as converted or as more
		// than one.
		row.put("photoId", "600011");
		db.insert("photo", null, row);
		assertTrue(DatabaseHelper.isCachedPhoto(db, "600011"));
		assertTrue(DatabaseHelper.isCachedPhotoWithFrame(db, "600011"));
		assertFalse(DatabaseHelper.isCachedPhotoWithD33Pified(db, "600011"));
		assertFalse(DatabaseHelper.isCachedMoreOne(db, "600011"));
		assertFalse(DatabaseHelper.isCachedPhoto(db, "600012"));
		assertFalse(DatabaseHelper.isCachedPhoto(db, null));

		// A second row for the same id has a framed file, so there are now two rows. Deleting the
		// one without a frame leaves the converted row, whose file copyFromCursor returns.
		row.put("filename_beautified_with_frame", "/sdcard/D33P/f.jps");
		db.insert("photo", null, row);
		assertTrue(DatabaseHelper.isCachedMoreOne(db, "600011"));
		db.execSQL("DELETE FROM photo WHERE filename_beautified_with_frame IS NULL");
		assertTrue(DatabaseHelper.isCachedPhotoWithD33Pified(db, "600011"));
		assertEquals("/sdcard/D33P/f.jps", DatabaseHelper.copyFromCursor(db, "600011").filenameBeautifiedWithFrame);
		db.close();
	}
}
