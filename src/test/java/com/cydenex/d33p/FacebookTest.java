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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;
import com.facebook.android.Facebook;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends Host {

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static PhotoFragment openWallPhoto(final MainActivity main, int position) throws Exception {
		main.getTabHost().setCurrentTab(1);
		final GridView grid = (GridView) top(main).getView().findViewById(R.id.grid);
		await(() -> grid.getChildCount() == 2);
		tap(grid, position);
		final PhotoFragment viewer = (PhotoFragment) top(main);
		await(() -> ((TextView) viewer.getView().findViewById(R.id.photo_caption)).getText().length() > 0);
		return viewer;
	}

	@Test
	public void signInSavesTheSessionAndSettingsLogsOut() throws Exception {
		seedAccount();
		MainActivity main = launch();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertNotNull(prefs.getString("fb_token", null));
		assertEquals(0, prefs.getLong("fb_exp", -1));

		main.getTabHost().setCurrentTab(4);
		TextView login = (TextView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.facebook_login);
		assertEquals(main.getString(R.string.fb_logout), login.getText().toString());
		login.performClick();
		assertNull(prefs.getString("fb_token", null));
		assertEquals(main.getString(R.string.fb_login), login.getText().toString());
	}

	@Test
	public void signInWithoutAnAccountFailsAndACancelOpensTheDeviceTab() throws Exception {
		MainActivity main = launch();
		assertEquals(main.getString(R.string.error, "no Facebook account is configured"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) main).getNextStartedActivity());

		seedAccount();
		// The sign-in is still under way when the user backs out of it.
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		main.onActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("fb_token", null));
	}

	@Test
	public void featuredTabListsThePageAlbumAndOpensItsPhotos() throws Exception {
		seedAccount();
		MainActivity main = launch();
		final ListView list = (ListView) top(main).getView().findViewById(android.R.id.list);
		await(() -> list.getChildCount() == 1);
		assertEquals("Featured Photos (3)", text(list, 0, R.id.name));
		tap(list, 0);
		final GridView grid = (GridView) top(main).getView().findViewById(R.id.grid);
		await(() -> grid.getChildCount() == 3);
		tap(grid, 2);
		assertTrue(top(main) instanceof PhotoFragment);
	}

	@Test
	public void meTabShowsTheWallPhotosInTheViewer() throws Exception {
		seedAccount();
		PhotoFragment viewer = openWallPhoto(launch(), 1);
		assertEquals("Low tide", ((TextView) viewer.getView().findViewById(R.id.photo_caption)).getText().toString());
	}

	@Test
	public void friendsListHasMeFirstThenFriendsByLastNameAndOpensTheirAlbums() throws Exception {
		seedAccount();
		MainActivity main = launch();
		main.getTabHost().setCurrentTab(2);
		final ListView friends = (ListView) top(main).getView().findViewById(android.R.id.list);
		await(() -> friends.getChildCount() == 4);
		String[] lastNames = { "Reyes", "Adams", "Baker", "Cole" };
		for (int i = 0; i < lastNames.length; i++) {
			assertEquals(lastNames[i], text(friends, i, R.id.last_name));
		}
		tap(friends, 2);
		final ListView albums = (ListView) top(main).getView().findViewById(android.R.id.list);
		await(() -> albums.getChildCount() == 1);
		assertEquals("Garden (2)", text(albums, 0, R.id.name));
		tap(albums, 0);
		final GridView grid = (GridView) top(main).getView().findViewById(R.id.grid);
		await(() -> grid.getChildCount() == 2);
	}

	@Test
	public void viewerConvertsAFacebookPhotoForOneCredit() throws Exception {
		seedAccount();
		final MainActivity main = launch();
		Intent show = convert(main, openWallPhoto(main, 0));
		assertEquals(Show3DImageActivity.class.getName(), show.getComponent().getClassName());
		assertTrue(new File(show.getStringExtra("filename")).exists());
		assertEquals(Constants.FREE_CREDITS - 1, CreditsHelper.getFreeCredits(main));
	}

	@Test
	public void overlayShareCreatesTheAlbumAndPostsThePicture() throws Exception {
		final File account = seedAccount();
		final MainActivity main = launch();
		convert(main, openWallPhoto(main, 0));
		back(main);

		// The converted photo is now cached, so its overlay can share.
		PhotoFragment viewer = openWallPhoto(main, 0);
		first(viewer.getView().findViewById(R.id.dPPhotoDetailView1), ImageButton.class).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(account.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		final String album = main.getString(R.string.fb_album_name);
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
