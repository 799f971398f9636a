package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;

import com.cydenex.d33p.helper.DatabaseHelper;

import java.io.File;

import org.junit.Test;

public class DeviceTest extends Host {

	private static void assertSavedCopy(MainActivity main, File picture) {
		SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT filename, src FROM photo", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		File copy = new File(c.getString(0));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "D33P"), copy.getParentFile());
		assertEquals(picture.length(), copy.length());
		assertEquals(picture.getPath(), c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void takenPhotoIsSavedAndOpened() throws Exception {
		MainActivity main = launch();
		File picture = makePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"), 64, 48, Color.RED);
		PhotoFragment viewer = addPhoto(main, 0, picture);
		assertSavedCopy(main, picture);
		assertTrue(viewer.isVisible());
	}

	@Test
	public void pickedPhotoIsSavedAndOpened() throws Exception {
		MainActivity main = launch();
		File picture = makePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/b.jpg"), 64, 48, Color.GREEN);
		PhotoFragment viewer = addPhoto(main, 1, picture);
		assertSavedCopy(main, picture);
		assertTrue(viewer.isVisible());
	}
}
