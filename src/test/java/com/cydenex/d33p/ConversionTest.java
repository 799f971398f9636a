/*
 * Checks the 2D-to-3D conversion end to end and piece by piece. Most tests add and convert a made
 * picture through convertSavedPhoto. They then inspect the side-by-side JPS it writes, or the
 * Show3DImageActivity its returned intent opens, drawn as a red-cyan anaglyph on a 2D screen or as
 * the pair on a 3D panel. Other tests drive DIP's steps in order and check Map's out-of-range
 * reads and sums.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.htc.view.DisplaySetting;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ConversionTest extends Host {

	/** Where the bright square's left edge stands in that row of a view. */
	private static int squareEdge(Bitmap view, int left, int width, int row) {
		for (int x = left; x < left + width; x++) {
			int c = view.getPixel(x, row);
			// 600 of a possible 765 admits only near-white pixels; a pure blue pixel sums to 255
			// and is passed over.
			if (Color.red(c) + Color.green(c) + Color.blue(c) > 600) {
				// The offset counts from the view's own left edge, so the left view (from 0) and
				// the right view (from 320) compare directly.
				return x - left;
			}
		}
		return -1;
	}

	/** A picture from the Device tab, converted; returns the intent of the 3D view. */
	private static Intent convertSavedPhoto(MainActivity main) throws Exception {
		// At 320 by 240, each view of the pair has this size, so the pair is 640 wide; item 1 is
		// the Device tab's pick.
		File picture = makePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg"), 320, 240,
				Color.BLUE);
		return convert(main, addPhoto(main, 1, picture));
	}

	@Test
	public void savedPhotoConvertsToAJpsWhoseViewsShiftMoreWhereNear() throws Exception {
		MainActivity main = launch();
		Intent show = convertSavedPhoto(main);
		String jps = show.getStringExtra("filename");
		assertTrue(jps.endsWith(".jps"));
		Bitmap pair = BitmapFactory.decodeFile(jps);
		assertEquals(640, pair.getWidth());
		// The square spans rows 80 to 160: its lower rows are nearer and move further apart.
		int farShift = squareEdge(pair, 0, 320, 84) - squareEdge(pair, 320, 320, 84);
		int nearShift = squareEdge(pair, 0, 320, 156) - squareEdge(pair, 320, 320, 156);
		// A shift is the left view's edge minus the right one's; rows 84 and 156 lie just inside
		// the square's top and bottom.
		assertTrue(farShift > 0);
		// The near shift must exceed the far one by more than 2 pixels, so a difference of one or
		// two does not count.
		assertTrue(nearShift > farShift + 2);

		assertEquals(jps, photoColumn(main, "filename_beautified", "1"));
	}

	@Test
	public void show3DDrawsTheAnaglyphOnA2DScreen() throws Exception {
		MainActivity main = launch();
		Show3DImageActivity shown = (Show3DImageActivity) start(convertSavedPhoto(main));
		Bitmap screen = drawSurface(first(shown.getWindow().getDecorView(), MySurfaceview.class), 480, 800);
		// One 320 x 240 picture, centred: red where only the left view is bright, cyan where only the right is.
		boolean red = false, cyan = false;
		// On a 480-wide screen a centred 320-wide picture runs from x = 80 to 400, the range
		// scanned here on row 400, the middle of 800.
		for (int x = 80; x < 400; x++) {
			int c = screen.getPixel(x, 400);
			red |= Color.red(c) > 150 && Color.green(c) < 60;
			cyan |= Color.red(c) < 60 && Color.green(c) > 150 && Color.blue(c) > 150;
		}
		assertTrue(red && cyan);
		// x = 40 lies in the margin left of the picture; OR-ing in full alpha compares the colour
		// only.
		assertEquals(Color.BLACK, screen.getPixel(40, 400) | 0xFF000000);
	}

	@Test
	public void show3DDrawsThePairSideBySideOnA3DScreen() throws Exception {
		// The property is set before launch, so the 3D view started later sees a 3D panel.
		System.setProperty(DisplaySetting.PANEL_PROPERTY, "true");
		MainActivity main = launch();
		Intent show = convertSavedPhoto(main);
		Show3DImageActivity shown = (Show3DImageActivity) start(show);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shown.getRequestedOrientation());
		Bitmap pair = BitmapFactory.decodeFile(show.getStringExtra("filename"));
		Bitmap screen = drawSurface(first(shown.getWindow().getDecorView(), MySurfaceview.class), 800, 480);
		// The whole pair fills the panel, each view on its half.
		for (int x : new int[] { 100, 300, 500, 700 }) {
			// Screen x maps onto the pair by x × width / 800: with a 640-wide pair, 100 and 300
			// land in the left view, 500 and 700 at 400 and 560 in the right.
			int drawn = screen.getPixel(x, 240), stored = pair.getPixel(x * pair.getWidth() / 800, pair.getHeight() / 2);
			assertEquals(Color.blue(stored), Color.blue(drawn), 24);
		}
	}

	@Test
	public void show3DOfAMissingFileSaysSoAndCloses() {
		ActivityController<Show3DImageActivity> shown = Robolectric.buildActivity(Show3DImageActivity.class,
				new Intent().putExtra("filename", "/nowhere/p.jps")).setup();
		assertTrue(shown.get().isFinishing());
		assertEquals(shown.get().getString(R.string.error, shown.get().getString(R.string.file_not_present)),
				ShadowToast.getTextOfLatestToast());
		shown.destroy();
	}

	@Test
	public void surfaceGivenItsPairAtCreationDrawsTheSameRedCyanPictureEachTime() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap pair = BitmapFactory.decodeFile(
				makePicture(new File(activity.getCacheDir(), "p.jpg"), 640, 240, Color.GREEN).getPath());
		MySurfaceview view = new MySurfaceview(activity, pair);
		Bitmap first = drawSurface(view, 480, 800);
		// Drawing twice must give pixel-identical bitmaps, so one draw never changes what the next
		// shows.
		assertTrue(first.sameAs(drawSurface(view, 480, 800)));
	}

	@Test
	public void dipPipelineReaches100WithARedCyanAnaglyph() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File picture = makePicture(new File(activity.getCacheDir(), "p.jpg"), 320, 240, Color.YELLOW);
		DIP dip = new DIP(activity, BitmapFactory.decodeFile(picture.getPath()), 800, 480, 45, false);
		// Construction already leaves progress at 20; each later step, called in this order, adds
		// 20 until LR2Ana reaches 100.
		assertEquals(20, dip.GetProgressPercentage(), 0);
		dip.Procedure2();
		assertEquals(40, dip.GetProgressPercentage(), 0);
		dip.Procedure3();
		assertEquals(60, dip.GetProgressPercentage(), 0);
		dip.Procedure4();
		assertEquals(80, dip.GetProgressPercentage(), 0);
		dip.LR2Ana(Algo.ColorMode.RedCyan);
		assertEquals(100, dip.GetProgressPercentage(), 0);

		Bitmap anaglyph = dip.GetOutputImgRef();
		Bitmap output = dip.GetOutputImage(0);
		Bitmap left = dip.GetLeftOutputImg();
		Bitmap right = dip.GetRightOutputImg();
		boolean differ = false;
		for (int y = 0; y < 240; y += 3) {
			for (int x = 0; x < 320; x += 3) {
				int a = anaglyph.getPixel(x, y), l = left.getPixel(x, y), r = right.getPixel(x, y);
				// The anaglyph takes red from the left view, and green and blue from the right.
				assertEquals(Color.red(l), Color.red(a));
				assertEquals(Color.green(r), Color.green(a));
				assertEquals(Color.blue(r), Color.blue(a));
				assertEquals(a, output.getPixel(x, y));
				differ |= l != r;
			}
		}
		// At least one sampled pixel must differ between the views, so the right view is not a
		// copy of the left.
		assertTrue(differ);
	}

	@Test
	public void canvasIsTheDisplayShapeWithABorderElseThePictureSize() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap picture = BitmapFactory.decodeFile(
				makePicture(new File(activity.getCacheDir(), "p.jpg"), 320, 240, Color.GRAY).getPath());
		DIP bordered = new DIP(activity, picture, 800, 480, 45, true);
		// With the border, the canvas takes the display's shape at the picture's height: 240 × 800
		// / 480 = 400, and the width comes out one less, 399.
		assertEquals(399, bordered.GetImageWidth());
		assertEquals(240, bordered.GetImageHeight());
		Bitmap left = bordered.GetLeftOutputImg();
		assertEquals(399, left.getWidth());
		assertEquals(Color.BLACK, left.getPixel(5, 5));
		DIP plain = new DIP(activity, picture, 800, 480, 45, false);
		assertEquals(320, plain.GetLeftOutputImg().getWidth());
		assertEquals(240, plain.GetImageHeight());
	}

	@Test
	public void scaleImageAndResizeRateFollowTheirRules() {
		// image w, h -> new w, h and scaling factor, on a 1000 x 1000 display
		int[][] cases = { { 2000, 1000, 1000, 1000, 50 }, { 200, 100, 1000, 1000, 500 }, { 400, 200, 400, 400, 100 },
				{ 1000, 2000, 1000, 1000, 50 }, { 100, 200, 1000, 1000, 500 }, { 200, 400, 400, 400, 100 } };
		// In every case both new sides equal the longer side times the factor, as in 2000 × 0.5 =
		// 1000 and 200 × 5 = 1000, while a longer side of 400 keeps factor 1.
		for (int[] c : cases) {
			// The DIP is made without a context and its fields are set directly; init runs after
			// them and before scaleImage.
			DIP dip = new DIP(null, 0, Algo.ColorMode.RedCyan, false);
			dip.imageRef = Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ALPHA_8);
			dip.displayWidth = 1000;
			dip.displayHeight = 1000;
			dip.init();
			dip.scaleImage();
			assertEquals(c[2], dip.newWidth);
			assertEquals(c[3], dip.newHeight);
			assertEquals(c[4], Math.round(dip.imageScalingFactor * 100));
		}
		DIP dip = new DIP(null, 0, Algo.ColorMode.RedCyan, false);
		// Each case is width, height and rate: 3000 by 4000 gives 3, 500 by 2048 gives 2, and 600
		// by 800 and 100 by 50 give 1.
		int[][] rates = { { 3000, 4000, 3 }, { 600, 800, 1 }, { 500, 2048, 2 }, { 100, 50, 1 } };
		for (int[] r : rates) {
			assertEquals(r[2], (int) ReflectionHelpers.callInstanceMethod(dip, "determineResizeRate",
					ClassParameter.from(int.class, r[0]), ClassParameter.from(int.class, r[1])));
		}
	}

	@Test
	public void mapReadsMinusOneOutOfBoundsAndSumsItsCells() {
		Map map = new Map(2, 3, new byte[] { 2 });
		// Index 0 and indices past the map's size read -1 instead of failing.
		assertEquals(-1, map.DataAt(0, 1));
		assertEquals(-1, map.DataAt(3, 1));
		assertEquals(-1, map.DataAt(1, 4));
		// The single byte 2 gives a sum of 12, as six cells of 2 would.
		assertEquals(12, map.SumOfIntMap());
		assertEquals(4, map.SumOfIntRows(2));
		assertEquals(12.0, map.SumOfDoubleMap(), 0);
		assertEquals(-2, map.SumOfIntRows(4));

		Map cells = new Map(2, 2, new byte[] { 1, 2, 3, 4 });
		// A copied map keeps its cells: DataAt(2, 1) of the copy reads 3, the array's third byte.
		assertEquals(3, new Map(cells).DataAt(2, 1));
		assertEquals(6.0, cells.SumOfDoubleRows(2), 0);
		assertEquals(0, new Map(null).SumOfIntMap());
		assertNotEquals(0, cells.SumOfIntMap());
	}
}
