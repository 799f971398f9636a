/*
 * Checks the Device tab. Taking or picking a photo copies it into the D33P folder, records it in
 * the photo table and opens it. The tab's gallery, its date list and its per-owner list show and
 * open the recorded photos. Tests seed rows with saveRow, or by direct inserts, before launch() so
 * the tab finds them at start. Conversions started from these views write the JPS name into the
 * row, and overlays share what the rows point to.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.ImageCache;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends Host {

	/**
	 * The Device tab's take (item 0) or pick (item 1): the picture is copied into D33P, recorded in
	 * its own row and opened.
	 */
	private static void assertPhotoIsSavedAndOpened(MainActivity main, int item, int rows) throws Exception {
		// The width grows with the row count, so each call makes a different picture.
		File picture = makePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + rows + ".jpg"),
				64 * rows, 48, Color.RED);
		assertTrue(addPhoto(main, item, picture).isVisible());
		SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
		// Ordered by _id, the last row is the photo just added, and the count shows that each add
		// makes exactly one row.
		Cursor c = db.rawQuery("SELECT filename, src, create_time FROM photo ORDER BY _id", null);
		assertEquals(rows, c.getCount());
		c.moveToLast();
		File copy = new File(c.getString(0));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "D33P"), copy.getParentFile());
		// Equal lengths show the copy holds the whole picture.
		assertEquals(picture.length(), copy.length());
		// The camera's picture is take.jpg itself, where it was asked to write.
		File source = item == 0 ? new File(Environment.getExternalStorageDirectory(), "D33P/take.jpg") : picture;
		// src and create_time come from the source file: its path and its modification time.
		assertEquals(source.getPath(), c.getString(1));
		assertEquals(source.lastModified(), c.getLong(2));
		c.close();
		db.close();
	}

	@Test
	public void takenPhotoIsSavedAndOpenedAndTheTabThenSavesAPickedOne() throws Exception {
		MainActivity main = launch();
		assertPhotoIsSavedAndOpened(main, 0, 1);
		back(main);
		assertPhotoIsSavedAndOpened(main, 1, 2);
	}

	@Test
	public void pickedPhotoIsSavedAndOpened() throws Exception {
		assertPhotoIsSavedAndOpened(launch(), 1, 1);
	}

	/** A row as the conversions record them, its picture and 3D file made. */
	static File saveRow(Context context, long timestamp, String owner, String ownerName) throws Exception {
		// Pictures go under D33P named by timestamp, so rows never share a file.
		File picture = makePicture(new File(Environment.getExternalStorageDirectory(), "D33P/" + timestamp + ".jpg"),
				64, 48, Color.YELLOW);
		// The JPS is a plain copy of the JPEG, so it decodes as a picture while carrying the name
		// a conversion would give it.
		File jps = new File(picture.getParent(), "d33p-app-for-android-" + timestamp + ".jps");
		Files.copy(picture.toPath(), jps.toPath());
		ContentValues row = new ContentValues();
		row.put("filename", picture.getPath());
		row.put("filename_beautified", jps.getPath());
		row.put("timestamp", timestamp);
		// A null owner and owner name mark a photo from the device, listed under
		// photos_from_device.
		row.put("owner", owner);
		row.put("owner_name", ownerName);
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.insert("photo", null, row);
		db.close();
		return picture;
	}

	@Test
	public void deviceGalleryShowsThe20NewestPhotosAndConvertsTheOneOpened() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Timestamps 1 to 20, each with a picture and a JPS; a 21st row, newest and without a JPS,
		// follows, and its _id is kept for the final check.
		for (int i = 1; i <= 20; i++) {
			saveRow(context, i, null, null);
		}
		ContentValues newest = new ContentValues();
		newest.put("filename", makePicture(new File(Environment.getExternalStorageDirectory(), "D33P/21.jpg"), 64, 48,
				Color.RED).getPath());
		newest.put("timestamp", 21);
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		long id = db.insert("photo", null, newest);
		db.close();

		MainActivity main = launch();
		tab(main, 3);
		final Gallery gallery = (Gallery) top(main).getView().findViewById(R.id.gallery);
		// 21 rows but 20 in the gallery: the oldest, timestamp 1, drops out.
		assertEquals(20, gallery.getCount());
		await(() -> gallery.getChildCount() > 0);
		// Decoded at the scale that brings it to 200 wide or less: 64 wide stays whole.
		assertEquals(64, bitmap((ImageView) gallery.getChildAt(0).findViewById(R.id.image)).getWidth());
		// Item 0 is the newest photo, the one without a JPS, and the check below confirms its own
		// row gets the new JPS name.
		tap(gallery, 0);
		String jps = convert(main, top(main)).getStringExtra("filename");
		assertEquals(jps, photoColumn(context, "filename_beautified", "_id = ?", "" + id));
	}

	@Test
	public void aConversionThatFailsLeavesNoJpsNameInTheRow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File notAPicture = new File(Environment.getExternalStorageDirectory(), "D33P/1.jpg");
		notAPicture.getParentFile().mkdirs();
		// Text bytes under a .jpg name make the picture undecodable, so the conversion fails.
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		ContentValues row = new ContentValues();
		row.put("filename", notAPicture.getPath());
		row.put("timestamp", 1);
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.insert("photo", null, row);
		db.close();

		MainActivity main = launch();
		tab(main, 3);
		final Gallery gallery = (Gallery) top(main).getView().findViewById(R.id.gallery);
		await(() -> gallery.getChildCount() > 0);
		tap(gallery, 0);
		// Cleared so the await below waits for the failure's toast, not an earlier one.
		ShadowToast.reset();
		top(main).getView().findViewById(R.id.dPPhotoDetailView1).findViewById(R.id.download).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		// The failed conversion must leave filename_beautified empty.
		assertNull(photoColumn(context, "filename_beautified", "1"));
	}

	/** The Device tab's list of converted photos, by date or by user. */
	private static ListView beautified(MainActivity main, int button, int rows) throws Exception {
		tab(main, 3);
		top(main).getView().findViewById(button).performClick();
		// Idle the main looper so the list opened by the click exists before it is looked up with
		// its expected row count.
		shadowOf(Looper.getMainLooper()).idle();
		return shown(main, android.R.id.list, rows);
	}

	@Test
	public void beautifiedByDateListsTheConvertedPhotosAndOpensThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		saveRow(context, 1, null, null);
		saveRow(context, 2, "100002", "Sam Baker");
		MainActivity main = launch();
		tap(beautified(main, R.id.beautified_by_date, 2), 1);
		assertTrue(top(main) instanceof PhotoFragment);
	}

	/**
	 * A row bound to the large picture, then at once to the small one, as when a row is reused
	 * while scrolling, shows the small one, decoded at a quarter of each side.
	 */
	private static void assertReusedRowShowsItsLatestPhoto(ListView list, File large, File small) throws Exception {
		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		Cursor c = adapter.getCursor();
		View row = list.getChildAt(0);
		for (boolean big : new boolean[] { true, false }) {
			// Moves the cursor to the large picture's row on the first pass and to the small one's
			// on the second.
			for (c.moveToFirst(); large.getPath().equals(c.getString(c.getColumnIndex("filename"))) != big;) {
				c.moveToNext();
			}
			// The same row view is bound to both, so a decode of the large picture still running
			// must not replace the small one.
			adapter.bindView(row, list.getContext(), c);
		}
		settle();
		settle();
		BitmapFactory.Options quarter = new BitmapFactory.Options();
		// Android decodes at a power-of-two sample size, so 5 acts as 4, a quarter of each side.
		quarter.inSampleSize = 5;
		assertEquals(BitmapFactory.decodeFile(small.getPath(), quarter).getWidth(),
				bitmap((ImageView) row.findViewById(R.id.image)).getWidth());
	}

	@Test
	public void listsOfConvertedPhotosShowEachRowItsLatestPhoto() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File small = saveRow(context, 1, "100002", "Sam Baker");
		// The second row's picture is rewritten at 2400 by 1800, making it the large one, while
		// the first stays 64 by 48.
		File large = makePicture(saveRow(context, 2, "100002", "Sam Baker"), 2400, 1800, Color.RED);
		MainActivity main = launch();
		assertReusedRowShowsItsLatestPhoto(beautified(main, R.id.beautified_by_date, 2), large, small);
		back(main);
		// Both rows share one owner, so the user list has one entry, and tapping it opens a list
		// of that owner's two photos.
		tap(beautified(main, R.id.beautified_by_user, 1), 0);
		assertReusedRowShowsItsLatestPhoto(shown(main, android.R.id.list, 2), large, small);
	}

	@Test
	public void galleryItemsShowTheirOwnPictureAndTheOverlayTheSelectedPhoto() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= 3; i++) {
			saveRow(context, i, "10000" + i, "Owner " + i);
		}
		MainActivity main = launch();
		// Position 1 of the three rows opens the photo with timestamp 2, between the other two.
		tap(beautified(main, R.id.beautified_by_date, 3), 1);
		final View viewer = top(main).getView();
		await(() -> viewer.findViewById(R.id.dPPhotoDetailView1).getVisibility() == View.VISIBLE);
		// Items 0 and 2 of the viewer's gallery are its neighbours, the pictures with timestamps 1
		// and 3, hence 2 × i + 1 below.
		List<Bitmap> neighbours = built((Gallery) viewer.findViewById(R.id.image_gallery), 0, 2);
		for (int i = 0; i < 2; i++) {
			File picture = new File(Environment.getExternalStorageDirectory(), "D33P/" + (2 * i + 1) + ".jpg");
			// assertSame requires the very Bitmap held by ImageCache for that file, not an equal
			// copy.
			assertSame(ImageCache.getBitmapByFile(context, picture.getPath()), neighbours.get(i));
		}
		assertTrue(texts(viewer.findViewById(R.id.dPPhotoDetailView1)).contains("Owner 2"));
	}

	@Test
	public void overlayShareOfAPhotoWhoseFileIsGoneSaysSoAndOpensNoShareList() throws Exception {
		// The row stays, but its picture is deleted before launch.
		saveRow(RuntimeEnvironment.getApplication(), 1, null, null).delete();
		final MainActivity main = launch();
		tap(beautified(main, R.id.beautified_by_date, 1), 0);
		final View overlay = top(main).getView().findViewById(R.id.dPPhotoDetailView1);
		await(() -> overlay.getVisibility() == View.VISIBLE);
		ShadowToast.reset();
		first(overlay, ImageButton.class).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.error, main.getString(R.string.file_not_present)),
				ShadowToast.getTextOfLatestToast());
		// The dialog last shown has no list, so no share choices were offered.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().getListView());
	}

	@Test
	public void beautifiedByUserCountsPerOwnerAndOpensTheirPhotos() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		saveRow(context, 1, null, null);
		saveRow(context, 2, "100002", "Sam Baker");
		saveRow(context, 3, "100002", "Sam Baker");
		MainActivity main = launch();
		ListView owners = beautified(main, R.id.beautified_by_user, 2);
		List<String> rows = texts(owners);
		// The device's photos are counted under the photos_from_device label, written as " ( 1)"
		// with a space before the count, while the owner's row reads "(2)".
		assertTrue(rows.contains(main.getString(R.string.photos_from_device) + " ( 1)"));
		assertTrue(rows.contains("Sam Baker (2)"));

		tap(owners, rows.indexOf("Sam Baker (2)"));
		// The owner's list holds both of that owner's photos; its first opens the viewer.
		tap(shown(main, android.R.id.list, 2), 0);
		assertTrue(top(main) instanceof PhotoFragment);
	}

	@Test
	public void overlayShareByMailSendsTheRedCyanPicture() throws Exception {
		saveRow(RuntimeEnvironment.getApplication(), 1, null, null);
		final MainActivity main = launch();
		tap(beautified(main, R.id.beautified_by_date, 1), 0);
		final View overlay = top(main).getView().findViewById(R.id.dPPhotoDetailView1);
		await(() -> overlay.getVisibility() == View.VISIBLE);
		share(overlay, 1);
		// The started activity carries the mail intent inside EXTRA_INTENT, as a chooser does.
		Intent mail = (Intent) shadowOf((Activity) main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File redCyan = new File(Environment.getExternalStorageDirectory(), "D33P/d33p-red_cyan.jpg");
		assertEquals("file://" + redCyan.getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// One picture of the photo's 4:3 shape, not the side-by-side pair.
		Bitmap picture = BitmapFactory.decodeFile(redCyan.getPath());
		// 4 × height = 3 × width holds for the 64 by 48 picture, where a side-by-side pair would
		// be 128 by 48.
		assertEquals(4 * picture.getHeight(), 3 * picture.getWidth());
	}
}
