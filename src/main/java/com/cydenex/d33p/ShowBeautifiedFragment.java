/*
 * Fragment that loads one beautified photo by its database row id and shows it, with a share
 * button for that photo's file. The id is saved in the instance state so a recreated fragment can
 * restore it. onStart queries the row on a worker thread, builds a Photo from it, checks that its
 * file exists and decodes it, then posts the bitmap to the UI thread. mPhoto is set on that thread
 * and read by onClick, which does nothing until it is set.
 */
package com.cydenex.d33p;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.DatabaseHelper;

import java.io.File;

public class ShowBeautifiedFragment extends Fragment implements OnClickListener {
	
	private ImageView mImage;
	private ProgressBar mProgressBar;
	private Photo mPhoto;
	private long mId;
	
	/**
	 * Used when the fragment is first created for a given row.
	 */
	public ShowBeautifiedFragment(long id) {
		mId = id;
	}
	
	/**
	 * The framework needs this constructor when it recreates the fragment. mId then comes back from
	 * the saved state.
	 */
	public ShowBeautifiedFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without saved state, mId keeps whatever the constructor set, or 0.
		if (savedInstanceState != null) {
			mId = savedInstanceState.getLong("id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key "id" must match the one read back in onCreate.
		outState.putLong("id", mId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.beautified_photo, container, false);
		mImage = (ImageView) v.findViewById(R.id.image);
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
		// The fragment itself handles the click and tells buttons apart by view id in onClick.
		v.findViewById(R.id.share).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The progress bar is hidden only when the decoded bitmap is posted.
		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase db = new DatabaseHelper(getActivity()).getReadableDatabase();
				// A null projection returns all columns; the id is passed as a string selection
				// argument.
				Cursor c = db.query("photo", null, "_id = ?", new String[] { mId + "" }, null, null, null);
				// An empty cursor means no row has this id.
				if (!c.moveToFirst()) {
					// The screen may have been left meanwhile; then nothing is posted.
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), getString(R.string.error, "Photo not found"), Toast.LENGTH_LONG).show();
						}
					});
					c.close();
					db.close();
					return;
				}
				mPhoto = DatabaseHelper.createFromCursor(c);
				// Concatenating an empty string turns a null filename into the text "null" instead
				// of throwing.
				File file = new File(mPhoto.filenameBeautified + "");
				if (!file.exists()) {
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), getString(R.string.error, getString(R.string.file_not_present)), Toast.LENGTH_LONG).show();
						}
					});
					c.close();
					db.close();
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				// Views may only be touched on the UI thread, so the decoded bitmap is posted
				// there while the screen is still shown.
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mImage.setImageBitmap(bitmap);
						mProgressBar.setVisibility(View.GONE);
					}
				});
				// The cursor and the database are also closed on each early return above.
				c.close();
				db.close();
			}
		}).start();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			// The photo is loaded in the background and may not be available yet
			if (mPhoto == null) {
				break;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPhoto.filenameBeautified));
			shareIntent.setType("image/*");
			// The chooser lets the user pick any app that accepts an image stream.
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
			break;
		}
	}

}
