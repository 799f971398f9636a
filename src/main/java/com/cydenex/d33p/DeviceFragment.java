/*
 * Shows the twenty newest rows of the photo table in a horizontal gallery, and lets the user add a
 * local photo by taking one with the camera or picking one through an image chooser. onCreate
 * opens the database, onStart reads the rows into mPhotosList and binds the same cursor to the
 * gallery adapter, and onDestroy closes both. A new photo from either source is copied into the
 * D33P folder on external storage under a time-based name. It is then saved as a row with
 * DatabaseHelper.savePhoto and opened in a PhotoFragment pushed over this one on the back stack.
 * The button handlers use the tracker that onResume sets, so they rely on the fragment having been
 * resumed first.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the two results apart
     * by them.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;

    /**
     * Opened in onCreate and closed in onDestroy; used by every cursor query and by both savePhoto
     * calls.
     */
    private SQLiteDatabase mSqLiteDatabase;
    /**
     * Cursor over the newest 20 rows; it backs both mPhotosList and the gallery adapter, and each
     * onStart replaces it.
     */
    private Cursor mCursor;
    private Gallery mGallery;
    private LayoutInflater mLayoutInflater;
    /**
     * Built from the cursor rows in the same order, so a gallery position is also an index into
     * this list; it is handed to PhotoFragment on item click.
     */
    private List<Photo> mPhotosList;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.d("DeviceFragment", "onActivityResult");
	super.onActivityResult(requestCode, resultCode, data);

	// mkdir creates only the last folder and its result is not checked; if the folder is missing,
	// opening the FileOutputStream inside either branch fails and that branch's catch logs it.
	File outDir = new File(Environment.getExternalStorageDirectory() + "/D33P/");
	outDir.mkdir();

	// Named after the clock in milliseconds: for a reading of 1234 the copy is D33P/1234.jpg.
	File outFile = new File(Environment.getExternalStorageDirectory() + "/D33P/" + new Date().getTime() + ".jpg");

	Photo photo = null;
	if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_PHOTO) {
	    Log.d("Facebook Photos", "Selected photo: " + data.getDataString());
	    try {
		// The chosen image is read through the content resolver, so any content URI from the
		// picker works; photo.filename points at the copy, while src keeps the resolved path of
		// the original.
		InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
		OutputStream out = new FileOutputStream(outFile);
		byte[] buffer = new byte[1024];
		int count;
		// read returns -1 at the end and may fill less than the 1024-byte buffer, so only count
		// bytes are written on each pass.
		while ((count = in.read(buffer)) != -1) {
		    out.write(buffer, 0, count);
		}
		in.close();
		out.close();

		photo = new Photo();
		photo.filename = outFile.getAbsolutePath();
		String path = Helper.getRealPathFromURI(data.getData(), getActivity());
		photo.src = path;

		File file = new File(path);
		// The album name is the original's folder name, e.g. /sdcard/DCIM/Camera/a.jpg gives
		// Camera.
		File albumFolder = new File(file.getParent());
		photo.albumname = albumFolder.getName();
		photo.ownerName = "Local Device";
		photo.create_time = new Date(file.lastModified());

		// The returned row id is what the new PhotoFragment loads the photo by.
		long dbID = DatabaseHelper.savePhoto(mSqLiteDatabase, photo);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new PhotoFragment(dbID));
		transaction.hide(this);
		transaction.addToBackStack(null);
		// This commit is allowed even after the activity saved its state, which can be the case
		// while a result is delivered; the transaction may then be lost if the activity is
		// recreated.
		transaction.commitAllowingStateLoss();
	    } catch (Exception e) {
		Log.e("Facebook Photos", "Error copying selected photo", e);
	    }
	} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PHOTO) {
	    try {
		// take.jpg is where onClick told the camera to write; copying it out lets the next capture
		// overwrite take.jpg without touching this photo.
		InputStream in = new FileInputStream(Environment.getExternalStorageDirectory() + "/D33P/take.jpg");
		OutputStream out = new FileOutputStream(outFile);
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
		    out.write(buffer, 0, count);
		}
		in.close();
		out.close();
		// A camera given EXTRA_OUTPUT usually answers with no data; the photo is then take.jpg itself.
		String path = data == null || data.getData() == null
		        ? Environment.getExternalStorageDirectory() + "/D33P/take.jpg"
		        : Helper.getRealPathFromURI(data.getData(), getActivity());
		photo = new Photo();
		photo.src = path;
		File file = new File(path);
		photo.filename = outFile.getAbsolutePath();
		// Unlike the picked branch, the album name here is the whole parent path, e.g.
		// /sdcard/D33P rather than D33P.
		photo.albumname = file.getParent();
		photo.ownerName = "Local Device";
		photo.create_time = new Date(file.lastModified());
		long dbID = DatabaseHelper.savePhoto(mSqLiteDatabase, photo);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new PhotoFragment(dbID));
		transaction.hide(this);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	    } catch (Exception e) {
		Log.e("Facebook Photos", "Error saving captured photo", e);
	    }

	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mSqLiteDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	mLayoutInflater = inflater;
	// The view is not attached here; the fragment manager adds it to container itself.
	View v = inflater.inflate(R.layout.device, container, false);
	mGallery = (Gallery) v.findViewById(R.id.gallery);

	v.findViewById(R.id.beautify_in_albums).setOnClickListener(this);
	v.findViewById(R.id.beautified_by_date).setOnClickListener(this);
	v.findViewById(R.id.beautified_by_user).setOnClickListener(this);

	mGallery.setOnItemClickListener(this);

	return v;
    }

    @Override
    public void onStart() {
	super.onStart();

	// The previous start's cursor is closed before a new one replaces it.
	if (mCursor != null) mCursor.close();
	// The query takes the limit as a string; "20" keeps the newest 20 rows by timestamp.
	mCursor = mSqLiteDatabase.query("photo", // table
	        null, // columns
	        null, // selection
	        null, // selectionArgs
	        null, // groupBy
	        null, // having
	        "timestamp DESC", // orderBy
	        "20"); // limit
	mPhotosList = new ArrayList<Photo>();
	// moveToFirst plus one moveToNext per pass visits each row once; with zero rows the loop body
	// never runs.
	mCursor.moveToFirst();
	for (int i = 0; i < mCursor.getCount(); i++) {
	    Photo photo = new Photo();
	    photo.filename = mCursor.getString(mCursor.getColumnIndex("filename"));
	    // The framed beautified file wins when set; otherwise the plain beautified column is used,
	    // which can also be null.
	    if (mCursor.getString(mCursor.getColumnIndex("filename_beautified_with_frame")) != null) {
		photo.filenameBeautified = mCursor.getString(mCursor
		        .getColumnIndex("filename_beautified_with_frame"));
	    } else {
		photo.filenameBeautified = mCursor.getString(mCursor
		        .getColumnIndex("filename_beautified"));
	    }

	    photo.timestamp = new Date(mCursor.getLong(mCursor.getColumnIndex("timestamp")));
	    photo.albumname = mCursor.getString(mCursor.getColumnIndex("album_name"));
	    photo.ownerName = mCursor.getString(mCursor.getColumnIndex("owner_name"));
	    photo.caption = mCursor.getString(mCursor.getColumnIndex("caption"));
	    photo.photoId = mCursor.getString(mCursor.getColumnIndex("photoId"));
	    photo.dbID = mCursor.getLong(mCursor.getColumnIndex("_id"));

	    mCursor.moveToNext();
	    mPhotosList.add(photo);
	}
	// The adapter reads the same cursor, so gallery position i shows the row stored at mPhotosList
	// index i.
	mGallery.setAdapter(new MyGalleryAdapter());
    }

    @Override
    public void onResume() {
	super.onResume();
	tracker = ActivityTracker.getTracker(getActivity(), Constants.PAGE_DEVICE);
	tracker.trackPageView(Constants.PAGE_DEVICE);
	// mGallery is non-null only after onCreateView, and by then onStart has created mCursor;
	// requery refreshes what the adapter shows, while mPhotosList is rebuilt only in onStart.
	if (mGallery != null) {
	    mCursor.requery();
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// The cursor is closed before the database it reads from.
	if (mCursor != null) mCursor.close();
	if (mSqLiteDatabase != null) mSqLiteDatabase.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.add(R.id.fragment_container,
	        new PhotoFragment(mPhotosList, parent.getPositionForView(view), false));
	transaction.hide(this);
	transaction.addToBackStack(null);
	transaction.commit();
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	    case R.id.beautify_in_albums:
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The tapped entry is matched by its text against the take_photo and pick_photo strings;
		// an entry equal to neither does nothing.
		final String[] items = getResources().getStringArray(R.array.take_pick_photo);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			if (items[which].equals(getString(R.string.take_photo))) {
			    tracker.trackEvent(Constants.EVENT_CATAGORY_DEVICE,
			            Constants.EVENT_ACTION_TAKE_PHOTO, "", 0);
			    Helper.GALOG("Tracker:" + Constants.EVENT_ACTION_TAKE_PHOTO);
			    File outFile = new File(Environment.getExternalStorageDirectory()
			            + "/D33P/take.jpg");
			    try {
				// Creating the file first also creates the D33P folder before the camera writes
				// into it; a failure is only logged and the camera is still started.
				if (!outFile.exists()) {
				    outFile.getParentFile().mkdirs();
				    outFile.createNewFile();
				}
			    } catch (Exception e) {
				Log.e("Facebook Photos", "Error creating output file", e);
			    }
			    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // EXTRA_OUTPUT makes the camera write the full image to take.jpg, which
			    // onActivityResult reads back.
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
			    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			} else if (items[which].equals(getString(R.string.pick_photo))) {
			    tracker.trackEvent(Constants.EVENT_CATAGORY_DEVICE,
			            Constants.EVENT_ACTION_SELECT_FROM_ALBUM, "", 0);
			    Helper.GALOG("Tracker:" + Constants.EVENT_ACTION_SELECT_FROM_ALBUM);
			    Intent intent = new Intent(Intent.ACTION_PICK);
			    intent.setType("image/*");
			    startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_PHOTO);
			}
		    }
		});
		builder.show();
		break;
	    case R.id.beautified_by_date:
		tracker.trackPageView(Constants.PAGE_DEVICE_VIEW_IMAGE_BY_DATE);
		Helper.GALOG("Tracker:" + Constants.PAGE_DEVICE_VIEW_IMAGE_BY_DATE);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// BeautifiedFragment receives the same ordering clause that onStart uses for its own
		// query.
		transaction.add(R.id.fragment_container, new BeautifiedFragment("timestamp DESC"));
		transaction.hide(this);
		transaction.addToBackStack(null);
		transaction.commit();
		break;
	    case R.id.beautified_by_user:
		tracker.trackPageView(Constants.PAGE_DEVICE_VIEW_IMAGE_BY_FB_USER);
		Helper.GALOG("Tracker:" + Constants.PAGE_DEVICE_VIEW_IMAGE_BY_FB_USER);
		FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
		transaction1.add(R.id.fragment_container, new BeautifiedByFBFriendFragment());
		transaction1.hide(this);
		transaction1.addToBackStack(null);
		transaction1.commit();
		break;
	    default:
		break;
	}
    }

    /**
     * newView inflates a cell once and stores its child views in a ViewHolder; bindView fills new
     * and reused cells from the current cursor row.
     */
    private class MyGalleryAdapter extends CursorAdapter {

	public MyGalleryAdapter() {
	    // The adapter is built on mCursor as it is at that moment, so each onStart's adapter shows
	    // that start's cursor.
	    super(getActivity(), DeviceFragment.this.mCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    View v = mLayoutInflater.inflate(R.layout.gallery_item, parent, false);
	    v.setTag(new ViewHolder(v));
	    return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    ViewHolder viewHolder = (ViewHolder) view.getTag();

	    // The loading indicator is hidden at once because the bitmap below is decoded
	    // synchronously before bindView returns.
	    viewHolder.progressBar.setVisibility(View.GONE);
	    viewHolder.image.setVisibility(View.VISIBLE);

	    // The thumbnail comes from the stored copy in the filename column, not from a beautified
	    // file, with 200 passed as the width.
	    viewHolder.image.setImageBitmap(Helper.getScaledBitmapByWidth(
	            cursor.getString(cursor.getColumnIndex("filename")),
	            200));
	}

	private class ViewHolder {
	    public ImageView image;
	    public ProgressBar progressBar;

	    public ViewHolder(View v) {
		image = (ImageView) v.findViewById(R.id.image);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
	    }
	}

    }
}
