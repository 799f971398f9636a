/*
 * Keeps cached photo records in one SQLite table, photo, in the fbphoto database and maps its rows
 * to and from Photo objects. savePhoto adds a row on each call, createFromCursor and
 * copyFromCursor read a row back into a Photo, and the isCached methods test for rows by the
 * photoId column. Callers pass an open SQLiteDatabase to most of the static methods, while
 * forgetBeautified opens and closes its own.
 */
package com.cydenex.d33p.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cydenex.d33p.data.Photo;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Column count of the table that onCreate builds, _id included. updateDBTOV2 treats any other
	 * count as an old table, so this must change whenever a column is added.
	 */
	public static int COLUMN_COUNT = 16;

	public DatabaseHelper(Context context)
	{
		// Version 1: SQLiteOpenHelper calls onCreate when the file is first created and calls
		// onUpgrade only if this number is raised.
		super(context, "fbphoto", null, 1);
	}

	public void onCreate(SQLiteDatabase db)
	{
		// No column is unique apart from _id, so one photoId can appear in several rows. Times are
		// held as epoch milliseconds.
		db.execSQL("CREATE TABLE photo (_id INTEGER PRIMARY KEY, "
				+ "pid TEXT, "
				+ "filename TEXT, "
				+ "filename_beautified TEXT, "
				+ "owner TEXT, "
				+ "src TEXT, "
				+ "srcBig TEXT, "
				+ "timestamp LONG, "
				+ "owner_name TEXT, "
				+ "owner_first_name TEXT, "
				+ "owner_last_name TEXT , "
				+ "album_name TEXT, "
				+ "create_time LONG, "
                + "photoId TEXT, "
                + "caption TEXT, "
                + "filename_beautified_with_frame TEXT)");

	}

	/**
	 * Does nothing, so raising the version would not by itself change the table.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	// Bind arguments for a "photoId=?" query; a null id leaves the parameter unbound, so it matches nothing.
	private static String[] photoIdArgs(String photoId)
	{
		return photoId == null ? null : new String[] { photoId };
	}

	/**
	 * Maps the row the cursor is already on, so the caller must position it first. Columns are
	 * found by name, so every column must be in the cursor, though in any order.
	 */
	public static Photo createFromCursor(Cursor c)
	{
		Photo photo = new Photo();

		photo.id = c.getString(c.getColumnIndex("pid"));
		photo.owner = c.getString(c.getColumnIndex("owner"));
		photo.src = c.getString(c.getColumnIndex("src"));
		photo.srcBig = c.getString(c.getColumnIndex("srcBig"));
		photo.filename = c.getString(c.getColumnIndex("filename"));
		photo.filenameBeautified = c.getString(c.getColumnIndex("filename_beautified"));
		photo.timestamp = new Date(c.getLong(c.getColumnIndex("timestamp")));
		photo.ownerName = c.getString(c.getColumnIndex("owner_name"));
		photo.ownerFirstName = c.getString(c.getColumnIndex("owner_first_name"));
		photo.ownerLastName = c.getString(c.getColumnIndex("owner_last_name"));
		photo.dbID = c.getLong(c.getColumnIndex("_id"));

		photo.albumname = c.getString(c.getColumnIndex("album_name"));
		photo.create_time = new Date(c.getLong(c.getColumnIndex("create_time")));
		photo.photoId = c.getString(c.getColumnIndex("photoId"));
        photo.caption = c.getString(c.getColumnIndex("caption"));
        photo.filenameBeautifiedWithFrame = c.getString(c.getColumnIndex("filename_beautified_with_frame"));

		return photo;
	}

	public static Photo copyFromCursor(SQLiteDatabase db, String photoId)
	{
		Photo photo = new Photo();

		// Maps only the first matching row, which is read right after moveToFirst, so a row with
		// this photoId must exist before the call.
		Cursor c = db.rawQuery("SELECT * FROM photo WHERE photoId=?;", photoIdArgs(photoId));
		c.moveToFirst();
		// Same column-to-field mapping as createFromCursor; keep the two in step when a column
		// changes.
		photo.id = c.getString(c.getColumnIndex("pid"));
		photo.owner = c.getString(c.getColumnIndex("owner"));
		photo.src = c.getString(c.getColumnIndex("src"));
		photo.srcBig = c.getString(c.getColumnIndex("srcBig"));
		photo.filename = c.getString(c.getColumnIndex("filename"));
		photo.filenameBeautified = c.getString(c.getColumnIndex("filename_beautified"));
		photo.timestamp = new Date(c.getLong(c.getColumnIndex("timestamp")));
		photo.ownerName = c.getString(c.getColumnIndex("owner_name"));
		photo.ownerFirstName = c.getString(c.getColumnIndex("owner_first_name"));
		photo.ownerLastName = c.getString(c.getColumnIndex("owner_last_name"));
		photo.dbID = c.getLong(c.getColumnIndex("_id"));

		photo.albumname = c.getString(c.getColumnIndex("album_name"));
		photo.create_time = new Date(c.getLong(c.getColumnIndex("create_time")));
		photo.photoId = c.getString(c.getColumnIndex("photoId"));
        photo.caption = c.getString(c.getColumnIndex("caption"));
        photo.filenameBeautifiedWithFrame = c.getString(c.getColumnIndex("filename_beautified_with_frame"));
		c.close();

		return photo;
	}

	/**
	 * Always inserts, even if the photoId is already stored. Returns the new _id, or -1 when the
	 * insert fails.
	 */
	public static long savePhoto(SQLiteDatabase db, Photo photo)
	{
		ContentValues values = new ContentValues();
		values.put("pid", photo.id);
		values.put("owner", photo.owner);
		values.put("src", photo.src);
		values.put("srcBig", photo.srcBig);
		values.put("filename", photo.filename);
		values.put("filename_beautified", photo.filenameBeautified);
		values.put("owner_first_name", photo.ownerFirstName);
		values.put("owner_last_name", photo.ownerLastName);
		values.put("owner_name", photo.ownerName);
		values.put("album_name", photo.albumname);
        values.put("caption",photo.caption);
        values.put("filename_beautified_with_frame",photo.filenameBeautifiedWithFrame);
		values.put("photoId", photo.photoId);
		// A null Date is stored as NULL. Otherwise its epoch milliseconds go in through the Long
		// overload of put.
		values.put("timestamp", photo.timestamp == null ? null : photo.timestamp.getTime());
		values.put("create_time", photo.create_time == null ? null : photo.create_time.getTime());

		return db.insert("photo", null, values);
	}

	/**
	 * Takes the .jps name back out of the row with that _id, after a conversion that wrote no
	 * file.
	 */
	public static void forgetBeautified(Context context, long id)
	{
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull("filename_beautified");
		// _id is the primary key, so at most one row changes, and no other column is touched.
		db.update("photo", values, "_id = ?", new String[] { "" + id });
		db.close();
	}

	public static void updateDBTOV2(SQLiteDatabase db)
	{
		// The cursor reports the column count even when the table has no rows.
		Cursor c = db.rawQuery("SELECT * FROM photo", null);
		c.moveToFirst();
		int columns = c.getColumnCount();
		c.close();
		// Any count other than 16 runs all six ALTERs in turn. SQLite rejects adding a column that
		// already exists, so this expects a table that has none of the six.
		if (columns != COLUMN_COUNT)
		{
			db.execSQL("ALTER TABLE photo ADD COLUMN owner_name TEXT");
			db.execSQL("ALTER TABLE photo ADD COLUMN  album_name TEXT");
			db.execSQL("ALTER TABLE photo ADD COLUMN create_time LONG");
			db.execSQL("ALTER TABLE photo ADD COLUMN photoId int");
            db.execSQL("ALTER TABLE photo ADD COLUMN caption TEXT");
            db.execSQL("ALTER TABLE photo ADD COLUMN filename_beautified_with_frame TEXT");
		}
		else
		{
			Log.d("DatabaseHelper", "Your Database is latest");
		}
	}

	public  static boolean isCachedPhoto(SQLiteDatabase db,String photoId) {
		Cursor c = db.rawQuery("SELECT photoId FROM photo WHERE photoId=?;", photoIdArgs(photoId));
		// getCount needs no moveToFirst, and any matching row gives true.
		int count = c.getCount();
		c.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

    public static boolean isCachedPhotoWithD33Pified(SQLiteDatabase db,String photoId){
        Cursor c = db.rawQuery("SELECT filename_beautified_with_frame FROM photo WHERE photoId=?;", photoIdArgs(photoId));
        // Looks at the first matching row only. It is true when that row's
        // filename_beautified_with_frame holds a value, and false when that value is NULL or
        // nothing matches.
        c.moveToFirst();
        if (c.getCount() > 0) {
            String filenameBeautifiedWithFrame=c.getString(c.getColumnIndex("filename_beautified_with_frame"));
            c.close();
            if(filenameBeautifiedWithFrame!=null){
                return true;
            }else{
                return false;
            }
        }else
        {
            c.close();
            return false;
        }
    }

    public static boolean isCachedPhotoWithFrame(SQLiteDatabase db,String photoId){
        Cursor c = db.rawQuery("SELECT filename_beautified FROM photo WHERE photoId=?;", photoIdArgs(photoId));
        c.moveToFirst();
        // Only rows are counted, not the selected value, so any matching row gives true whatever
        // filename_beautified holds.
        int count = c.getCount();
        c.close();
        if (count > 0) {
            return true;
        }else{
            return false;
        }
    }

    public static boolean isCachedPhotoWithLocal(SQLiteDatabase db,String photoId)
    {
        Cursor c = db.rawQuery("SELECT photoId FROM photo WHERE photoId=?;", photoIdArgs(photoId));
        int count = c.getCount();
        c.close();
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isCachedMoreOne(SQLiteDatabase db,String photoId)
    {
        // True only when two or more rows share one photoId, which savePhoto allows because it
        // never checks for an existing row.
        Cursor c = db.rawQuery("SELECT photoId FROM photo WHERE photoId=?;", photoIdArgs(photoId));
        c.moveToFirst();
        int count = c.getCount();
        c.close();
        if (count > 1) {
            return true;
        } else {
            return false;
        }
    }

}
