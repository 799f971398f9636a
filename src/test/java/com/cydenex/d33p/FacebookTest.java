/*
 * Checks the Facebook side against the sample account that seedAccount sets up. It covers sign-in
 * and logout, the Featured, Me and Friends tabs with their album lists and photo grids, and the
 * photo viewer's paging. It also covers converting Facebook photos and sharing a converted one
 * back to an album. Tabs are reached by index: 1 for Me, 2 for Friends, 3 for Device and 4 for
 * Settings, with Featured showing first. Photos and lists fill in after the taps that open them,
 * so tests await a caption or a count.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;
import com.facebook.android.Facebook;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends Host {

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static String caption(PhotoFragment viewer) {
		return ((TextView) viewer.getView().findViewById(R.id.photo_caption)).getText().toString();
	}

	/**
	 * Opens a photo from the Me tab's two-item grid and waits until its caption is filled, the
	 * sign that the photo's details have loaded.
	 */
	private static PhotoFragment openWallPhoto(final MainActivity main, int position) throws Exception {
		tab(main, 1);
		tap(shown(main, R.id.grid, 2), position);
		final PhotoFragment viewer = (PhotoFragment) top(main);
		await(() -> caption(viewer).length() > 0);
		return viewer;
	}

	@Test
	public void signInSavesTheSessionAndSettingsLogsOut() throws Exception {
		seedAccount();
		MainActivity main = launch();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Signing in at launch stores the session token, and an expiry of 0, in the default
		// preferences.
		assertNotNull(prefs.getString("fb_token", null));
		assertEquals(0, prefs.getLong("fb_exp", -1));

		TextView login = (TextView) tab(main, 4).findViewById(R.id.facebook_login);
		assertEquals(main.getString(R.string.fb_logout), login.getText().toString());
		login.performClick();
		// Logout removes the token and turns the button's label back to login.
		assertNull(prefs.getString("fb_token", null));
		assertEquals(main.getString(R.string.fb_login), login.getText().toString());

		// Logging in again restarts MainActivity on the device tab.
		login.performClick();
		// Idle so the new sign-in finishes and its restart is requested before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(prefs.getString("fb_token", null));
		assertTrue(main.isFinishing());
		Intent restart = shadowOf((Activity) main).getNextStartedActivity();
		// The restart intent, started by hand, opens on tab 3, the Device tab.
		assertEquals(3, ((MainActivity) start(restart)).getTabHost().getCurrentTab());
	}

	@Test
	public void signInWithoutAnAccountFailsAndACancelOpensTheDeviceTab() throws Exception {
		MainActivity main = launch();
		// With no account seeded, sign-in fails with this toast and nothing is started.
		assertEquals(main.getString(R.string.error, "no Facebook account is configured"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) main).getNextStartedActivity());

		seedAccount();
		// The sign-in is still under way when the user backs out of it.
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		main.onActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancel lands on the Device tab and saves no token.
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("fb_token", null));
	}

	@Test
	public void featuredTabListsThePageAlbumAndOpensItsPhotos() throws Exception {
		seedAccount();
		MainActivity main = launch();
		// The Featured list holds one album of three photos, and tapping its third photo opens the
		// viewer.
		ListView list = shown(main, android.R.id.list, 1);
		assertEquals("Featured Photos (3)", text(list, 0, R.id.name));
		tap(list, 0);
		tap(shown(main, R.id.grid, 3), 2);
		assertTrue(top(main) instanceof PhotoFragment);
	}

	@Test
	public void viewerPagesWithArrowsAndFlingAndShowsAuthorAlbumAndCaption() throws Exception {
		seedAccount();
		MainActivity main = launch();
		tap(shown(main, android.R.id.list, 1), 0);
		tap(shown(main, R.id.grid, 3), 0);
		final PhotoFragment viewer = (PhotoFragment) top(main);
		await(() -> caption(viewer).equals("Mountain lake"));
		View overlay = viewer.getView().findViewById(R.id.dPPhotoDetailView1);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(texts(overlay).containsAll(Arrays.asList("d33p", "Featured Photos")));
		final View right = viewer.getView().findViewById(R.id.photo_arror_right);
		// The first photo has no previous one, so its left arrow is hidden.
		assertEquals(View.GONE, viewer.getView().findViewById(R.id.photo_arror_left).getVisibility());
		right.performClick();
		await(() -> caption(viewer).equals("Old bridge"));

		Gallery gallery = (Gallery) viewer.getView().findViewById(R.id.image_gallery);
		long t = SystemClock.uptimeMillis();
		// A drag from x 400 to 250 within 20 ms is a fling toward the next photo.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 325, 300, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 300, 0));
		await(() -> caption(viewer).equals("Forest path"));

		// The left arrow now shows and steps back one photo.
		viewer.getView().findViewById(R.id.photo_arror_left).performClick();
		await(() -> caption(viewer).equals("Old bridge"));
	}

	@Test
	public void meTabShowsTheWallPhotosInTheViewer() throws Exception {
		seedAccount();
		PhotoFragment viewer = openWallPhoto(launch(), 1);
		assertEquals("Low tide", caption(viewer));
	}

	@Test
	public void friendsListHasMeFirstThenFriendsByLastNameAndOpensTheirAlbums() throws Exception {
		seedAccount();
		MainActivity main = launch();
		tab(main, 2);
		ListView friends = shown(main, android.R.id.list, 4);
		// The signed-in user comes first, and the three friends follow in order of last name.
		String[] lastNames = { "Reyes", "Adams", "Baker", "Cole" };
		for (int i = 0; i < lastNames.length; i++) {
			assertEquals(lastNames[i], text(friends, i, R.id.last_name));
		}
		// Position 2 is a friend whose one album holds two photos.
		tap(friends, 2);
		ListView albums = shown(main, android.R.id.list, 1);
		assertEquals("Garden (2)", text(albums, 0, R.id.name));
		tap(albums, 0);
		shown(main, R.id.grid, 2);
	}

	@Test
	public void viewerConvertsAFacebookPhotoForOneCredit() throws Exception {
		seedAccount();
		final MainActivity main = launch();
		Intent show = convert(main, openWallPhoto(main, 0));
		assertEquals(Show3DImageActivity.class.getName(), show.getComponent().getClassName());
		assertTrue(new File(show.getStringExtra("filename")).exists());
		// One free credit is spent, as for a photo from the device.
		assertEquals(Constants.FREE_CREDITS - 1, CreditsHelper.getFreeCredits(main));
	}

	@Test
	public void leavingTheViewerBeforeItsConversionEndsOpensNothing() throws Exception {
		seedAccount();
		final MainActivity main = launch();
		// The conversion starts, then the viewer is left before it ends.
		openWallPhoto(main, 0).getView().findViewById(R.id.dPPhotoDetailView1).findViewById(R.id.download).performClick();
		back(main);
		// Until the task ends and takes its progress dialog down.
		await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		settle();
		// The activity of tab 1 must start nothing once the task has ended.
		assertNull(shadowOf(tab(main, 1)).getNextStartedActivity());
	}

	@Test
	public void aConversionThatFailsLeavesNoJpsNameInTheRow() throws Exception {
		File account = seedAccount();
		// Every picture of the sample account is overwritten with text, so the conversion fails to
		// decode its photo.
		for (File picture : new File(account.getParent(), "pictures").listFiles()) {
			Files.write(picture.toPath(), "not a picture".getBytes());
		}
		final MainActivity main = launch();
		PhotoFragment viewer = openWallPhoto(main, 0);
		ShadowToast.reset();
		viewer.getView().findViewById(R.id.dPPhotoDetailView1).findViewById(R.id.download).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertNull(photoColumn(main, "filename_beautified", "1"));
	}

	@Test
	public void tabsRecreatedAsAfterARotationHoldOneListEach() throws Exception {
		seedAccount();
		launch();
		// Each tab's activity is set up and recreated, as a rotation would do; its container must
		// then hold one child, not a duplicate added by the new instance.
		for (Class<? extends Activity> tab : Arrays.asList(FeaturedFragment.class, MeFragment.class, FriendsFragment.class)) {
			Activity activity = Robolectric.buildActivity(tab).setup().recreate().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
		}
		// A friend's albums and an album's photos come back too.
		final ListView albums = (ListView) recreated(new AlbumsFragment("100002")).getView().findViewById(android.R.id.list);
		// Counts fill in after loading, so they are awaited: one album for the friend, two photos
		// in the album.
		await(() -> albums.getCount() == 1);
		final GridView photos = (GridView) recreated(new AlbumFragment("100002", "100002_1")).getView().findViewById(R.id.grid);
		await(() -> photos.getCount() == 2);
	}

	@Test
	public void overlayShareCreatesTheAlbumAndPostsThePicture() throws Exception {
		final File account = seedAccount();
		final MainActivity main = launch();
		convert(main, openWallPhoto(main, 0));
		back(main);

		// The converted photo is now cached, so its overlay can share.
		PhotoFragment viewer = openWallPhoto(main, 0);
		// Share item 0 posts to Facebook, and the positive button confirms it.
		share(viewer.getView().findViewById(R.id.dPPhotoDetailView1), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The account is a SQLite file, opened read-only here so the test only watches what the
		// app writes.
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(account.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		final String album = main.getString(R.string.fb_album_name);
		// Polls until a photo with a non-empty file appears in the app's album owned by 100001,
		// which the share creates.
		await(() -> {
			Cursor c = db.rawQuery("SELECT photo.src FROM photo JOIN album ON photo.aid = album.aid "
					+ "WHERE album.name = ? AND album.owner = '100001'", new String[] { album });
			boolean posted = c.moveToFirst() && new File(URI.create(c.getString(0))).length() > 0;
			c.close();
			return posted;
		});
		db.close();
	}
}
