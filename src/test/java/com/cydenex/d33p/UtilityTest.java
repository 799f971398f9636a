/*
 * Unit checks, run under Robolectric, for the app's utilities. They cover LocalPersistentStore
 * reading and writing under external storage, Helper's memory-bounded bitmap loading, SDLog while
 * disabled, D33PGallery passing touches to its GestureDetector, and ImageRGB pixel access.
 * makePicture writes the JPEG that the bitmap test loads.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cydenex.d33p.helper.Helper;
import com.cydenex.d33p.view.D33PGallery;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilityTest extends Host {

	@Test
	public void localStoreWritesReadsAndRemovesFoldersWithWhatTheyHold() throws Exception {
		byte[] data = { 1, 2, 3 };
		LocalPersistentStore.writeDataToSDCard("store", "a.bin", data);
		assertTrue(LocalPersistentStore.checkFileExist("store", "a.bin"));
		assertArrayEquals(data, LocalPersistentStore.getPersistentDataInByteArray("store", "a.bin", null, null));
		LocalPersistentStore.writeDataToSDCard("store", "empty.bin", new byte[0]);
		// An empty file reads back as null, the same as a file that does not exist, so null does
		// not tell the two apart.
		assertNull(LocalPersistentStore.getPersistentDataInByteArray("store", "empty.bin", null, null));
		assertNull(LocalPersistentStore.getPersistentDataInByteArray("store", "none.bin", null, null));

		// Opening a stream alone creates the nested folder and an empty b.bin, and the stream is
		// closed at once. removeFile then gets the full path, while the calls above name only the
		// folder, and it must take the folder together with its file and subfolder.
		LocalPersistentStore.obtainDataOutputStreamFromDevice("store/inner", "b.bin").close();
		File store = new File(Environment.getExternalStorageDirectory(), "store");
		LocalPersistentStore.removeFile(store.getPath());
		assertFalse(store.exists());
	}

	@Test
	public void scaledBitmapHalvesUntilItFitsTheMemorySize() throws Exception {
		String picture = makePicture(new File(Environment.getExternalStorageDirectory(), "m.jpg"), 400, 300,
				Color.GRAY).getPath();
		// 400 x 300 x 4 bytes = 480000
		assertEquals(400, Helper.getScaledBitmapByMemorySize(picture, 480000).getWidth());
		// One byte under 400 x 300 x 4 forces one halving, and 200 x 150 x 4 = 120000 fits.
		assertEquals(200, Helper.getScaledBitmapByMemorySize(picture, 479999).getWidth());
		// Width 200 needs 120000 bytes, which is too many. 100 x 75 x 4 = 30000 fits exactly, so
		// the halving stops at 100.
		assertEquals(100, Helper.getScaledBitmapByMemorySize(picture, 30000).getWidth());
	}

	@Test
	public void logGalleryAndImageHelpersDoTheirPart() {
		SDLog.w("UtilityTest", "written to the log only while enabled");
		// With logging disabled nothing is written, so no D33p-Log folder appears.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "D33p-Log").exists());

		// A one-element array lets the anonymous listener count calls, since a captured local must
		// be effectively final.
		final int[] gestures = { 0 };
		GestureDetector detector = new GestureDetector(RuntimeEnvironment.getApplication(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						gestures[0]++;
						return true;
					}
				});
		// An empty item list is enough, because only touch forwarding is checked.
		D33PGallery gallery = new D33PGallery(RuntimeEnvironment.getApplication(), new ArrayList<Object>(), detector);
		long now = SystemClock.uptimeMillis();
		// obtain takes down time, event time, action, x, y and meta state. The gallery must return
		// true and pass the ACTION_DOWN on to the detector, whose onDown counts it.
		assertTrue(gallery.onTouch(gallery, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertEquals(1, gestures[0]);

		ImageRGB image = new ImageRGB();
		// A 2 x 2 image over four bytes. The expected values fit one byte per pixel, row by row,
		// with coordinates from 1: (2,1) is the third byte, 3, and (2,2) is the fourth, 4. A 3 in
		// the first place lies outside and gives -1.
		image.Initialize(2, 2, new byte[] { 1, 2, 3, 4 });
		assertEquals(3, image.R(2, 1));
		assertEquals(4, image.B(2, 2));
		assertEquals(-1, image.G(3, 1));
		assertEquals(2, new Image(image).RC2Index(1, 3));
	}
}
