/*
 * Tests screens by hosting each fragment or activity directly in a plain FragmentActivity or on
 * its own. savedPhoto writes a small picture under external storage and a row for it, and
 * DeviceTest.saveRow adds further rows. The tests then check what each screen shows, what its
 * share, contest, beautify and see buttons start or say, and that each screen comes back with its
 * photos after a recreate. Host's await and started wait for loaders and for started activities.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that no navigation opens yet, hosted directly. */
public class ScreensTest extends Host {

	/**
	 * The host activity is resumed before the add, and idling runs the commit so the fragment's
	 * view exists when it is returned.
	 */
	private static Fragment host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	/** A photo saved from the device, not converted yet. */
	private static Photo savedPhoto(String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Photo photo = new Photo();
		// The picture is 64x48 and blue, under D33P in external storage. Only filename is set, so
		// the photo has no converted file.
		photo.filename = makePicture(new File(Environment.getExternalStorageDirectory(), "D33P/" + name), 64, 48,
				Color.BLUE).getPath();
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// savePhoto's result is kept as dbID, the id the screens are opened with.
		photo.dbID = DatabaseHelper.savePhoto(db, photo);
		db.close();
		return photo;
	}

	private static String latestMessage() {
		// It reads the latest dialog's message and fails if no dialog has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showDownloadedOffersToConvertAPhotoNotConvertedYet() throws Exception {
		final ShowDownloadedFragment shown = (ShowDownloadedFragment) host(new ShowDownloadedFragment(savedPhoto("a.jpg").dbID));
		await(() -> ((ImageView) shown.getView().findViewById(R.id.image)).getDrawable() != null);
		// For a photo not converted yet, beautify is offered and see is hidden.
		assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.beautify).getVisibility());
		assertEquals(View.GONE, shown.getView().findViewById(R.id.see).getVisibility());
		String notConverted = shown.getString(R.string.no_d33pify);

		shown.getView().findViewById(R.id.share).performClick();
		// Item 1 of the share list is refused with the not-converted message.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(notConverted, latestMessage());

		shown.getView().findViewById(R.id.contest).performClick();
		View popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The contest popup loads its page from the app's assets before its button is pressed.
		assertEquals("file:///android_asset/html/d33p_photo_contest.html",
				shadowOf((WebView) popup.findViewById(R.id.contest_webview)).getLastLoadedUrl());
		popup.findViewById(R.id.contest_button).performClick();
		assertEquals(notConverted, latestMessage());

		shown.getView().findViewById(R.id.beautify).performClick();
		// Beautify opens Show3DImageActivity.
		assertEquals(Show3DImageActivity.class.getName(), started(shown.getActivity()).getComponent().getClassName());
	}

	@Test
	public void showDownloadedMailsAConvertedPhotoToTheContest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The account is added so that the contest mail can copy it in CC.
		shadowOf(AccountManager.get(context)).addAccount(new Account("dana@example.com", "com.google"));
		DeviceTest.saveRow(context, 1, null, null);
		final ShowDownloadedFragment shown = (ShowDownloadedFragment) host(new ShowDownloadedFragment(1));
		await(() -> shown.getView().findViewById(R.id.see).getVisibility() == View.VISIBLE);
		shown.getView().findViewById(R.id.contest).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.contest_button).performClick();
		// The started intent is a chooser, and the mail it offers is in EXTRA_INTENT.
		Intent mail = started(shown.getActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("d33p for android - Photo Contest", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("entries@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("dana@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
	}

	@Test
	public void screensComeBackWithTheirPhotosWhenRecreated() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DeviceTest.saveRow(context, 1, null, null);
		DeviceTest.saveRow(context, 2, "100002", "Sam Baker");
		DeviceTest.saveRow(context, 3, "100002", "Sam Baker");
		// Each screen is recreated and then checked to have reloaded its photo, or kept its list.
		final View shown = recreated(new ShowDownloadedFragment(1)).getView();
		await(() -> ((ImageView) shown.findViewById(R.id.image)).getDrawable() != null);
		List<Photo> photos = new ArrayList<>();
		photos.add(savedPhoto("a.jpg"));
		photos.add(savedPhoto("b.jpg"));
		Gallery gallery = (Gallery) recreated(new ShowDownloadedFragment(photos, 1)).getView()
				.findViewById(R.id.show_downloaded_gallery);
		assertEquals(2, gallery.getCount());
		// The gallery comes back with both photos and the selection at index 1, as passed to the
		// constructor.
		assertEquals(1, gallery.getSelectedItemPosition());

		Photo photo = new Photo();
		// The photo carries only its dbID.
		photo.dbID = 2;
		final View beautified = recreated(new ShowBeautifiedFragment(1)).getView();
		await(() -> ((ImageView) beautified.findViewById(R.id.image)).getDrawable() != null);
		final View viewer = recreated(new PhotoFragment(photo)).getView();
		await(() -> ((ImageView) viewer.findViewById(R.id.gallery_image)).getDrawable() != null);
		ListView friend = (ListView) recreated(new BeautifiedOfFriendFragment("100002")).getView()
				.findViewById(android.R.id.list);
		// The friend's list shows the two rows saved for that friend id.
		assertEquals(2, friend.getCount());
	}

	@Test
	public void showDownloadedGalleryShowsEachPictureAndSendsAndMailsTheSelectedPhoto() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(context)).addAccount(new Account("dana@example.com", "com.google"));
		List<Photo> photos = new ArrayList<>();
		photos.add(savedPhoto("a.jpg"));
		photos.add(savedPhoto("b.jpg"));
		// Only the selected photo gets filenameBeautified, and the contest and share intents are
		// then checked to carry that photo's filename.
		photos.get(1).filenameBeautified = photos.get(1).filename;
		final ShowDownloadedFragment shown = (ShowDownloadedFragment) host(new ShowDownloadedFragment(photos, 1));
		List<Bitmap> pictures = built((Gallery) shown.getView().findViewById(R.id.show_downloaded_gallery), 0, 1);
		for (int i = 0; i < 2; i++) {
			// assertSame needs ImageCache to return the very bitmap object the gallery shows for
			// each file.
			assertSame(ImageCache.getBitmapByFile(context, photos.get(i).filename), pictures.get(i));
		}

		shown.getView().findViewById(R.id.contest).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.contest_button).performClick();
		Intent entry = started(shown.getActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
		// The contest entry attaches the selected photo, index 1, as a file: URI typed image/jpeg.
		assertEquals("file://" + photos.get(1).filename, entry.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("image/jpeg", entry.getType());

		shown.getView().findViewById(R.id.share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent mail = started(shown.getActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + photos.get(1).filename, mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void showDownloadedGalleryConvertsTheSelectedPhoto() throws Exception {
		List<Photo> photos = new ArrayList<>();
		photos.add(savedPhoto("a.jpg"));
		photos.add(savedPhoto("b.jpg"));
		final ShowDownloadedFragment shown = (ShowDownloadedFragment) host(new ShowDownloadedFragment(photos, 1));
		// The gallery starts on index 1, the selection passed in, so see acts on the second photo.
		assertEquals(1, ((Gallery) shown.getView().findViewById(R.id.show_downloaded_gallery)).getSelectedItemPosition());
		shown.getView().findViewById(R.id.see).performClick();
		// The file name passed to the started activity has to be the one written into that row's
		// filename_beautified column.
		String jps = started(shown.getActivity()).getStringExtra("filename");
		assertEquals(jps, photoColumn(shown.getActivity(), "filename_beautified", "_id = ?", "" + photos.get(1).dbID));
	}

	@Test
	public void showBeautifiedShowsThe3DFileAndSharesIt() throws Exception {
		File picture = DeviceTest.saveRow(RuntimeEnvironment.getApplication(), 1, null, null);
		// The expected 3D file sits beside the row's picture, in the same folder.
		File jps = new File(picture.getParent(), "d33p-app-for-android-1.jps");
		final ShowBeautifiedFragment shown = (ShowBeautifiedFragment) host(new ShowBeautifiedFragment(1));
		await(() -> ((ImageView) shown.getView().findViewById(R.id.image)).getDrawable() != null);
		shown.getView().findViewById(R.id.share).performClick();
		// Share starts a chooser whose target attaches the 3D file as a file: URI.
		Intent share = started(shown.getActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + jps.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void tutorialFlipsThroughFourPages() {
		Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) tutorial.findViewById(R.id.tutor_view_flipper);
		// The flipper holds four pages, and showNext moves from the first to tutor_2, which is
		// shown.
		assertEquals(4, flipper.getChildCount());
		flipper.showNext();
		assertEquals(R.id.tutor_2, flipper.getCurrentView().getId());
		assertTrue(flipper.getCurrentView().isShown());
	}
}
