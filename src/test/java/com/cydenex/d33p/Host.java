/*
 * Runs the app's activities under Robolectric as a phone would, and gives the tests steps to drive
 * and read it. Tab switches in MainActivity reach LocalActivityManagerShadow through TabHost,
 * which builds each tab's activity as a real embedded child and pauses and resumes it with the
 * group. The helpers (launch, tab, top, back, answer, addPhoto) rest on that shadow and all drain
 * the main looper. await is the one waiting loop that built, settle, shown, started, share and
 * addPhoto use. seedAccount, makePicture and MediaStoreProvider supply the data and pictures, and
 * newPhone resets the shared system properties before each test.
 */
package com.cydenex.d33p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TabHost;
import android.widget.VideoView;

import com.cydenex.d33p.helper.DatabaseHelper;
import com.facebook.android.Facebook;
import com.htc.view.DisplaySetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: what the phone does around the app under Robolectric. Tab children are real
 * activities inside MainActivity, the Facebook sample account is seeded, pictures are made, the
 * surface of MySurfaceview draws into a Bitmap, and the main looper and background threads are
 * waited for. The tests and the start share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabActivityShadow.class, Host.TabHostShadow.class, Host.TabSpecShadow.class,
		Host.LocalActivityManagerShadow.class })
public abstract class Host {

	/** Lets the real TabActivity code run. */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	// It is registered in @Config with no overrides, so TabHost's own methods run on top of the
	// view-group shadow.
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	// It has no base shadow and no overrides, so TabSpec's real methods run.
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Builds each tab's activity once, as a child of the group that owns the manager. */
	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		/**
		 * This is the manager being shadowed; its private mParent field holds the activity group
		 * passed to its constructor.
		 */
		@RealObject
		LocalActivityManager realManager;
		/**
		 * The children are keyed by tab id, and each controller is built once and kept until
		 * dispatchDestroy, so switching back to a tab reuses the same activity instance.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		/**
		 * These are the ids of children now resumed; the boolean results of add and remove are
		 * what stop a child from being resumed or paused twice.
		 */
		private final Set<String> resumedIds = new HashSet<>();
		/**
		 * This is the id of the tab shown, and it is null before the first startActivity and after
		 * dispatchDestroy.
		 */
		private String currentId;
		/**
		 * This is true between the group's dispatchResume and dispatchPause, and children are only
		 * resumed while it holds.
		 */
		private boolean groupResumed;

		/**
		 * A child is built only on the first call for an id, and later calls reuse it and ignore
		 * the new intent. The child is created, started and post-created but not resumed here;
		 * resuming waits until the group itself is resumed.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			// The owner is read from the real manager, so children nest under whichever group made
			// it.
			Activity owner = ReflectionHelpers.getField(realManager, "mParent");
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				Activity activity = child.get();
				// The parent is set on both the shadow and Activity's own fields, together with
				// the embedded id. The child then reports the group as its parent, and its
				// startActivityForResult calls go through the group.
				shadowOf(activity).setParent(owner);
				ReflectionHelpers.setField(Activity.class, activity, "mParent", owner);
				ReflectionHelpers.setField(Activity.class, activity, "mEmbeddedID", id);
				// Containing the child's window in the owner's makes the child's window settings
				// defer to the group's window.
				activity.getWindow().setContainer(owner.getWindow());
				child.create().start().postCreate(null);
				children.put(id, child);
			}
			// Switching tabs while the group is resumed pauses the previous child, but only if it
			// was resumed. For example, with tab 0 resumed, showing tab 3 pauses 0 and then
			// resumes 3.
			if (groupResumed && currentId != null && !currentId.equals(id) && resumedIds.remove(currentId)) {
				children.get(currentId).pause();
			}
			currentId = id;
			((ShadowActivityGroup) Shadow.extract(owner)).setCurrentActivity(child.get());
			// If the group is paused, the resume is left for dispatchResume.
			if (groupResumed && resumedIds.add(id)) {
				child.resume();
			}
			// TabHost takes this window's decor view as the tab's content.
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// It returns null until some tab has been started.
			return currentId == null ? null : children.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			// It returns null for ids never started and for all ids after dispatchDestroy;
			// ActivityGroup's result dispatch looks children up through here.
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			groupResumed = true;
			// Only the current child is resumed with the group, and only if it is not resumed
			// already.
			if (currentId != null && resumedIds.add(currentId)) {
				children.get(currentId).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupResumed = false;
			// Only the current child is paused, since it is the only one that can be in resumedIds
			// when tabs are switched through startActivity.
			if (currentId != null && resumedIds.remove(currentId)) {
				children.get(currentId).pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			// Every child built is stopped, shown or not.
			for (ActivityController<? extends Activity> child : children.values()) {
				child.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Every child is destroyed and then forgotten, so a later startActivity for the same
			// id builds a new one.
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
			currentId = null;
		}
	}

	/** A phone with its external storage mounted, no 3D panel and no Facebook account until one is seeded. */
	@Before
	public void newPhone() {
		// External storage is mounted so paths under it can be written and read. Clearing both
		// properties means a panel or account set by an earlier test never leaks in; seedAccount
		// sets the account property again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.clearProperty(DisplaySetting.PANEL_PROPERTY);
		System.clearProperty(Facebook.ACCOUNT_DB_PROPERTY);
	}

	/**
	 * Runs the main looper and lets background threads work until the condition holds. The
	 * looper's clock moves on 20 ms a round, so animations that post themselves again come to
	 * their end.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// Each round drains the main looper, checks the condition, advances the fake clock 20 ms
		// and sleeps 20 ms of real time so background threads can run. The limit is 30 s of real
		// time, after which it fails with an AssertionError.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// At most 1000 tasks run per round, so a task that reposts itself with no delay cannot
			// keep the loop from reaching the condition.
			for (int task = 0; task < 1000 && !looper.isIdle(); task++) {
				looper.runOneTask();
			}
			if (condition.call()) {
				return;
			}
			// The clock moves only after a failed check, so delayed tasks become due a round
			// later. For example, a task posted 50 ms ahead runs in the third round after it was
			// posted.
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		}
		throw new AssertionError("timed out");
	}

	/** Gives loaders a second to finish. */
	static void settle() throws Exception {
		// The deadline is in real time and the condition ignores app state, so the looper is
		// pumped for about a second. That is at most about 50 rounds, which also advance the fake
		// clock by up to about 1 s.
		final long end = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > end);
	}

	/** A tap on the item at that position of a laid-out list or grid. */
	static void tap(AdapterView<?> list, int position) {
		// getChildAt takes an index among the laid-out children, so the adapter position is
		// shifted by the first visible one. For example, with first visible 2, position 5 is child
		// 3.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		// Idling runs whatever the click posted before the test looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pictures of the gallery's items at those positions, the views built at once as while it scrolls. */
	static List<Bitmap> built(Gallery gallery, int... positions) throws Exception {
		final List<View> items = new ArrayList<>();
		for (int position : positions) {
			// Passing a null convertView makes the adapter build a fresh view for each position,
			// each starting its own load.
			items.add(gallery.getAdapter().getView(position, null, gallery));
		}
		// Each item's spinner goes once its loader has shown what it loaded.
		await(() -> items.stream().allMatch(item -> item.findViewById(R.id.photo_gallery_loading).getVisibility() == View.GONE));
		// The pictures are read only after every spinner is gone, so each image view already holds
		// its loaded bitmap.
		List<Bitmap> pictures = new ArrayList<>();
		for (View item : items) {
			pictures.add(bitmap((ImageView) item.findViewById(R.id.photo_gallery_image)));
		}
		return pictures;
	}

	/** The picture an image view shows. */
	static Bitmap bitmap(ImageView image) {
		// It throws if the view shows nothing or shows a drawable that is not a BitmapDrawable.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** The fragment's activity recreated, as after a rotation; returns the fragment that comes back. */
	static Fragment recreated(Fragment fragment) {
		// setup() brings the host activity up to resumed before the fragment is added.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// The commit is asynchronous; idling runs it so the fragment has a view and saved state
		// before the recreate.
		shadowOf(Looper.getMainLooper()).idle();
		// Recreating destroys and rebuilds the activity, so the fragment returned is a new
		// instance restored by the fragment manager, not the one passed in.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The phone's media store: content URIs of pictures, their paths in the DATA column and their streams. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The list is static, so it is shared by every provider instance and outlives a test
		 * unless cleared, as addPhoto does. A file's 1-based position is its id in the URI.
		 */
		static final List<File> files = new ArrayList<>();

		static Uri add(File file) {
			files.add(file);
			// The id is the count after adding, so the first file gets .../media/1 and the second
			// .../media/2.
			return Uri.parse("content://media/external/images/media/" + files.size());
		}

		private static File file(Uri uri) {
			// This reverses add: id 1 gives index 0. A non-numeric last segment or an unknown id
			// throws.
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		public boolean onCreate() {
			return true;
		}

		/** MediaStore.scanFile: a file: URI handed to another app becomes a content URI. */
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method name is treated as a scan, and extras are ignored; arg is the file
			// path, registered under a new id.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has one column and one row whatever the projection or selection asked
			// for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { file(uri).getPath() });
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opening the registered file in the requested mode means writes through the content
			// resolver land in that file.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		public String getType(Uri uri) {
			// Every URI is typed as a JPEG.
			return "image/jpeg";
		}

		/**
		 * Insert, delete and update change nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The Device tab's take (item 0) or pick (item 1) photo, the phone's camera or gallery answering
	 * with the picture; returns the viewer the app opens on it, its photo shown.
	 */
	static PhotoFragment addPhoto(MainActivity main, int item, File picture) throws Exception {
		MediaStoreProvider.files.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Index 3 is the Device tab that this helper drives.
		tab(main, 3);
		// This opens the take-or-pick dialog whose item is then clicked.
		top(main).getView().findViewById(R.id.beautify_in_albums).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The tab's request went through its parent, so it is recorded on MainActivity. The same
		// start also sits in the plain started-activity queue, and it is drained here so later
		// started() calls see only newer ones.
		IntentForResult request = shadowOf((Activity) main).getNextStartedActivityForResult();
		shadowOf((Activity) main).getNextStartedActivity();
		if (item == 0) {
			// The camera writes the picture where the app asked.
			OutputStream out = main.getContentResolver().openOutputStream(
					(Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			// The bytes are copied unchanged, so the app reads back the same JPEG it would get
			// from a camera.
			out.write(Files.readAllBytes(picture.toPath()));
			out.close();
		}
		// A camera given EXTRA_OUTPUT answers with no data.
		answer(main, request.requestCode, item == 0 ? new Intent() : new Intent().setData(MediaStoreProvider.add(picture)));
		// The cast fails unless the answer made the app put a PhotoFragment on top.
		final PhotoFragment viewer = (PhotoFragment) top(main);
		await(() -> ((ImageView) viewer.getView().findViewById(R.id.gallery_image)).getDrawable() != null);
		return viewer;
	}

	/**
	 * The answer of an activity that the current tab's activity started for a result, handed to
	 * MainActivity naming that tab's activity, as the phone's activity manager does.
	 */
	static void answer(MainActivity main, int requestCode, Intent data) {
		// ActivityGroup's dispatchActivityResult looks the who string up through the shadowed
		// getActivity and hands the result to that child's onActivityResult. The six-argument
		// signature has to match the Activity class Robolectric loads, or the reflective call
		// throws.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, main.getLocalActivityManager().getCurrentId()),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// Idling runs what the result handler posted, such as the fragment transaction that opens
		// the viewer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the viewer's download (convert) button and waits for the activity it starts. */
	static Intent convert(final MainActivity main, Fragment viewer) throws Exception {
		// The button is looked up inside the detail view, since the id alone could match elsewhere
		// in the viewer.
		viewer.getView().findViewById(R.id.dPPhotoDetailView1).findViewById(R.id.download).performClick();
		return started(main);
	}

	/** The next activity that this one starts, once it has started one. */
	static Intent started(final Activity activity) throws Exception {
		// Peeking waits without taking the intent off the queue; the get then takes it, so
		// successive calls return the started activities in order.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** That column of the first photo row that the condition picks; null when none does. */
	static String photoColumn(Context context, String column, String where, String... args) {
		// column and where are pasted into the SQL and args fill its ? marks; only the first row's
		// first column is returned. For example, ("filename_beautified", "_id = ?", "2") reads
		// that column of row 2.
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT " + column + " FROM photo WHERE " + where, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/** The overlay's share: once its red-cyan picture is rendered, the item picked in the share list. */
	static void share(View overlay, int item) throws Exception {
		// The first ImageButton in depth-first order is the one clicked.
		first(overlay, ImageButton.class).performClick();
		// clickOnItem needs the dialog's list view, so the wait covers both the dialog and its
		// list being built.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The back key as the phone delivers it: to the tab's activity first, then to MainActivity. */
	static void back(MainActivity main) {
		// Down and up are each offered to the tab's activity first, and MainActivity gets a key
		// only if the child did not consume it. A tab must be showing, or getCurrentActivity is
		// null.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (!main.getLocalActivityManager().getCurrentActivity().dispatchKeyEvent(key)) {
				main.dispatchKeyEvent(key);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of that type under root. */
	static <T extends View> T first(View root, Class<T> type) {
		// The search is depth-first in pre-order, and root itself counts; it returns null when
		// nothing matches.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = first(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the text views under root. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		// The texts are in pre-order, and TextView subclasses such as buttons are included.
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	/** The list or grid of the fragment on top, once it shows that many items. */
	static <T extends AdapterView<?>> T shown(MainActivity main, int id, final int items) throws Exception {
		// The cast is unchecked, so a wrong T fails with a ClassCastException where the caller
		// uses the result.
		@SuppressWarnings("unchecked")
		final T list = (T) top(main).getView().findViewById(id);
		// getChildCount counts laid-out views, not adapter items, and the test is equality. With
		// more views than items the wait runs to its timeout.
		await(() -> list.getChildCount() == items);
		return list;
	}

	/** The activity of that tab, shown. */
	static Activity tab(MainActivity main, int index) {
		// TabHost starts the tab's activity through the shadowed startActivity, so the first visit
		// to a tab builds its child.
		main.getTabHost().setCurrentTab(index);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The fragment on top in the current tab. */
	static Fragment top(MainActivity main) {
		// The tab's activity has to be a FragmentActivity; the fragment is the one in its
		// fragment_container.
		return ((FragmentActivity) main.getLocalActivityManager().getCurrentActivity()).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
	}

	/** The phone launches the app: the splash video plays to its end, then MainActivity starts. */
	static MainActivity launch() throws Exception {
		// setup() takes the splash to resumed so its video view exists. The completion listener is
		// then called directly, with no player, as if the video had ended.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		VideoView video = (VideoView) splash.findViewById(R.id.surface_view);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// The splash's started intent is launched as the first MainActivity, and idling runs what
		// it posted on start.
		MainActivity main = (MainActivity) start(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		// A sign-in restarts MainActivity.
		Intent restart = shadowOf((Activity) main).getNextStartedActivity();
		// If MainActivity started another activity, that intent is taken to be a new MainActivity,
		// and it becomes the one returned.
		return restart == null ? main : (MainActivity) start(restart);
	}

	/** Starts the activity the intent names, as the phone would. */
	static Activity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, so it is resumed when
		// returned.
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** The sample Facebook account of stubs/facebook, its pictures made, in a new folder. */
	static File seedAccount() throws IOException {
		// Each call gets a new temp folder, so seeded accounts and pictures never mix between
		// tests.
		File dir = Files.createTempDirectory("facebook").toFile();
		File pictures = new File(dir, "pictures");
		File db = new File(dir, "facebook.db");
		SQLiteDatabase account = SQLiteDatabase.openOrCreateDatabase(db, null);
		String sql = new String(Files.readAllBytes(Paths.get("stubs/facebook/schema.sql")))
				+ new String(Files.readAllBytes(Paths.get("stubs/facebook/sample.sql")));
		// Whole lines that start with -- are dropped, the placeholder becomes the pictures folder
		// path, and statements are split at a semicolon that ends a line. Blank pieces, such as
		// the one after the last semicolon, are skipped.
		for (String statement : sql.replaceAll("(?m)^--.*$", "").replace("@PICTURES@", pictures.getPath()).split(";\n")) {
			if (!statement.trim().isEmpty()) {
				account.execSQL(statement);
			}
		}
		// UNION drops duplicate URIs, so each picture file is written once. Each value has to be
		// an absolute file: URI for new File(URI) to accept it.
		Cursor c = account.rawQuery("SELECT src FROM photo UNION SELECT pic_square FROM user", null);
		while (c.moveToNext()) {
			// Each row's hue steps 47 degrees, at saturation 0.6 and value 0.9. For example, row 0
			// is 0, row 1 is 47 and row 8 is 376 % 360 = 16, so neighbouring pictures differ.
			makePicture(new File(URI.create(c.getString(0))), 320, 240, Color.HSVToColor(
					new float[] { (c.getPosition() * 47) % 360, 0.6f, 0.9f }));
		}
		c.close();
		account.close();
		// The property names the database file just filled; newPhone clears it again before the
		// next test.
		System.setProperty(Facebook.ACCOUNT_DB_PROPERTY, db.getPath());
		return db;
	}

	/** A JPEG of a dark-to-colour gradient down the frame with a bright square in its middle. */
	static File makePicture(File file, int width, int height, int color) throws IOException {
		// Row y is the colour scaled by y / height. For height 240, row 0 is black, row 120 is
		// half bright and row 239 is 239/240 of the colour.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			float f = (float) y / height;
			Arrays.fill(pixels, y * width, (y + 1) * width, Color.rgb((int) (Color.red(color) * f),
					(int) (Color.green(color) * f), (int) (Color.blue(color) * f)));
		}
		// A bitmap made from a pixel array is immutable, so a mutable copy is taken for the Canvas
		// to draw on.
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
				.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// The white square covers the middle third in each direction, with integer bounds; for
		// 320x240 that is x 106 to 213 and y 80 to 160.
		new Canvas(bitmap).drawRect(width / 3, height / 3, 2 * width / 3, 2 * height / 3, paint);
		// The parent folders are made first, so the stream can open in a folder that did not
		// exist.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** What the surface shows after the phone reports its size. */
	static Bitmap drawSurface(MySurfaceview view, int width, int height) {
		// The view draws straight into this bitmap, which is sized as the phone reports.
		final Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Every lockCanvas returns a canvas over the same bitmap and unlocking is a no-op, so
		// everything the view draws in surfaceChanged stays in screen. Callbacks and size or
		// format settings are ignored, and getSurface is null.
		view.surfaceChanged(new SurfaceHolder() {
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}

			public Canvas lockCanvas(Rect dirty) {
				return lockCanvas();
			}

			public void unlockCanvasAndPost(Canvas canvas) {
			}

			public Surface getSurface() {
				return null;
			}

			public Rect getSurfaceFrame() {
				// The frame always reports the bitmap's size.
				return new Rect(0, 0, screen.getWidth(), screen.getHeight());
			}

			public boolean isCreating() {
				return false;
			}

			public void addCallback(Callback callback) {
			}

			public void removeCallback(Callback callback) {
			}

			public void setType(int type) {
			}

			public void setFixedSize(int w, int h) {
			}

			public void setSizeFromLayout() {
			}

			public void setFormat(int format) {
			}

			public void setKeepScreenOn(boolean screenOn) {
			}
		}, 1, width, height);
		return screen;
	}

	/** The activity's window as the screen shows it, as a PNG under target/screens. */
	static void screenshot(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The decor view is measured exactly at 480x800 and laid out there, so every screenshot
		// has the same frame whatever the display config.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The folder is relative to the working directory, and a screenshot with the same name
		// overwrites the earlier one.
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
