/*
 * Lets the user put a decorative frame over a photo and then convert the framed photo. onCreate
 * loads the photo on a background thread, from its local file or from its big picture URL. The
 * loaded photo is stored in mBitmap on the UI thread. The gallery sets mFrame, which is the frame
 * drawn over the preview. The menu item draws that frame onto a copy of the photo, writes it as a
 * JPEG, and starts D33PImageTask on the photo.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydenex.d33p.Controller.D33PImageTask;
import com.cydenex.d33p.data.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * E-card: puts a frame chosen in the gallery over the photo (extras "Photo" and "srcBig"), and
 * its menu action turns the framed photo into a 3D picture.
 */
public class CardFrameActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Gallery positions index this array, so its order is the order of the gallery.
	 */
	private static final int[] FRAMES = { R.drawable.frame_01, R.drawable.frame_02, R.drawable.frame_03,
			R.drawable.frame_06, R.drawable.frame_08, R.drawable.frame_09, R.drawable.frame_10,
			R.drawable.frame_11_b };

	private Photo mPhoto;
	private Bitmap mBitmap;
	/**
	 * The frame shown and used until the user picks another.
	 */
	private int mFrame = FRAMES[0];
	private ImageView mPreview;
	private ImageView mBorder;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_frame);

		// The Photo arrives serialized in the intent, so this is a copy. Changing its filename
		// later affects only this activity and the task it is given to.
		mPhoto = (Photo) getIntent().getSerializableExtra("Photo");
		final String srcBig = getIntent().getStringExtra("srcBig");

		mPreview = (ImageView) findViewById(R.id.card_frame_preview_imageview);
		mBorder = (ImageView) findViewById(R.id.card_frame_border);
		mBorder.setImageResource(mFrame);
		mProgressBar = (ProgressBar) findViewById(R.id.card_frame_progressbar);
		Gallery gallery = (Gallery) findViewById(R.id.card_frame_gallery);
		gallery.setAdapter(new FrameAdapter());
		gallery.setOnItemClickListener(this);

		// The photo's own file when it has one, else its big picture from Facebook.
		mProgressBar.setVisibility(View.VISIBLE);
		// Decoding from a file or the network happens off the UI thread. Only the runOnUiThread
		// block touches mBitmap and the views.
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (mPhoto.filename != null) {
						bitmap = BitmapFactory.decodeFile(mPhoto.filename);
					} else {
						bitmap = BitmapFactory.decodeStream(new URL(srcBig).openStream());
					}
				} catch (Exception e) {
					Log.e("Facebook Photos", "Error loading photo", e);
				}
				final Bitmap loaded = bitmap;
				runOnUiThread(new Runnable() {
					public void run() {
						mBitmap = loaded;
						mPreview.setImageBitmap(loaded);
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mFrame = FRAMES[position];
		mBorder.setImageResource(mFrame);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected checks for.
		menu.add(0, 0, 0, R.string.d33pify_send);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Writes the photo with its frame into the D33P folder, points the photo at it and converts
	 * it. Nothing happens while the photo is still loading.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0 && mBitmap != null) {
			// A mutable copy, so drawing the frame leaves mBitmap itself unchanged. The frame is
			// stretched to the photo's full size.
			Bitmap framed = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Drawable frame = getResources().getDrawable(mFrame);
			frame.setBounds(0, 0, framed.getWidth(), framed.getHeight());
			frame.draw(new Canvas(framed));
			// The time in milliseconds gives each card a file name of its own.
			File file = new File(Environment.getExternalStorageDirectory() + "/D33P",
					"d33p-card-" + System.currentTimeMillis() + ".jpg");
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				framed.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				Log.e("Facebook Photos", "Error writing the e-card", e);
				// When the write fails, the conversion is not started.
				return true;
			}
			framed.recycle();
			// The conversion works from filename, so it must point at the framed file before the
			// task starts.
			mPhoto.filename = file.getAbsolutePath();
			new D33PImageTask(this, true, true).execute(mPhoto);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class FrameAdapter extends BaseAdapter {
		public int getCount() {
			return FRAMES.length;
		}

		public Object getItem(int position) {
			return FRAMES[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view on each call. convertView is not reused.
			View v = getLayoutInflater().inflate(R.layout.card_frame_item, parent, false);
			((ImageView) v.findViewById(R.id.card_frame_item_thumbnail)).setImageResource(FRAMES[position]);
			return v;
		}
	}
}
