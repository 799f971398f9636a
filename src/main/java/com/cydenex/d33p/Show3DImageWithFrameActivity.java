/*
 * Shows a stereoscopic image decoded from a file path passed in the launching intent, on a custom
 * surface view placed in a frame layout. The surface taken from that view is kept so that
 * onDestroy can reset its stereoscopic format once the bitmap is recycled. The options menu offers
 * one item, which converts the framed photo to an anaglyph JPEG on a worker thread and then hands
 * that file to a mail share.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.htc.view.DisplaySetting;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Show3DImageWithFrameActivity extends Activity {

	Bitmap Img3D, left, right;

	MySurfaceview mysurfaceview;

	FileInputStream in;

	BufferedInputStream buf;

	private static final int SELECT_PICTURE = 1;

	private String selectedImagePath;

	FrameLayout fl;

	int image_size = 250 * 250;

	BitmapFactory.Options options;

	private Bitmap left_bitmap;
	
	private Bitmap right_bitmap;
	
	private Show3DImageWithFrameActivity mShow3DImageWithFrameActivity;

	Photo mPhoto;

	private Surface surface;
	
	private Bitmap scale_bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		options = new BitmapFactory.Options();

		fl = (FrameLayout) findViewById(R.id.surfaceview_layout);

		// On devices that Helper reports as having a 3D screen, the view is locked to landscape.
		if(Helper.isSupport3DScreen()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		String filename = null;

		// Both extras are optional; mPhoto is read later only by the menu's share action.
		if (getIntent().getExtras().getString("filename") != null) {
			filename = getIntent().getExtras().getString("filename");
		}
		if (getIntent().getExtras().getSerializable("mPhoto") != null) {
			mPhoto = (Photo) getIntent().getExtras().getSerializable("mPhoto");
		}

		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		File file = new File(filename);
		try {
			FileInputStream fis = new FileInputStream(file);
			
			Img3D = BitmapFactory.decodeStream(fis);
			fis.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing to show: the user is told, and the viewer closes.
			Toast.makeText(this, getString(R.string.error, getString(R.string.file_not_present)), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Kept so the inner runnables in onOptionsItemSelected can pass this activity as a
		// context.
		mShow3DImageWithFrameActivity = this;
		mysurfaceview = new MySurfaceview(this, Img3D);
		// The surface is saved so onDestroy can pass it back to the stereoscopic display API.
		surface = mysurfaceview.getSurface();
		mysurfaceview.setBitmap(Img3D);
		fl.addView(mysurfaceview);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Img3D is still null when onCreate returned early after a read error.
		if (Img3D != null) {
			Img3D.recycle();
		}
		System.gc();
		if (surface != null) {
			// The HTC stereoscopic display API is missing on other devices
			try {
				// The three catch blocks below swallow their errors, so destroying the activity
				// goes on whether or not this call succeeds.
				DisplaySetting.setStereoscopic3DFormat(surface, 0);
			} catch (NoClassDefFoundError e) {
			} catch (UnsatisfiedLinkError e) {
			} catch (RuntimeException e) {
			}
		}
	}

	

	public void setBrowsePicture() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The pixel count is compared with a fixed limit; 800 × 480 gives 384000 and returns false,
	 * while 801 × 480 returns true.
	 */
	public boolean isNeedSetSampleSize(Bitmap bitmap) {
		return bitmap.getWidth() * bitmap.getHeight() > 384000;
	}

	public void setNewImage() {
	}

	/**
	 * Reads the MediaStore DATA column, which holds a file path, from the first row of the cursor
	 * for the given content URI.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id 0 given here is the one matched by case 0 in onOptionsItemSelected.
		MenuItem item = menu.add(0, 0, 0, R.string.send_ecard);
		item.setIcon(R.drawable.share_mail);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// The anaglyph is written to this fixed path on external storage, so each share
			// replaces the previous file.
			final File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "D33P" + "/" + "d33p_3d_image.jpg");
			
			final ProgressDialog progressDialog = new ProgressDialog(
					Show3DImageWithFrameActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A dialog that cannot be cancelled keeps the user from leaving while the worker
			// thread is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean written = false;
					try {
						// The source is the framed, beautified photo from mPhoto, not the image
						// shown on screen.
						FileInputStream fis = new FileInputStream(mPhoto.filenameBeautifiedWithFrame);
						Bitmap source = BitmapFactory.decodeStream(fis);
						fis.close();
						// The steps 40, 80 and 90 mark the decode, the anaglyph conversion and the
						// compression.
						progressDialog.setProgress(40);
						Bitmap anaglyph = BitmapUtils.createAnaglyphBitmapToOneImage(source);
						progressDialog.setProgress(80);
						FileOutputStream out = new FileOutputStream(temp);
						// JPEG quality 100 is the highest the compressor accepts.
						anaglyph.compress(Bitmap.CompressFormat.JPEG, 100, out);
						progressDialog.setProgress(90);
						anaglyph.recycle();
						out.close();
						// Set only after the stream is closed, so a failure anywhere above leaves
						// it false.
						written = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// This runs whether or not the conversion succeeded, so the dialog always
					// closes; the mail share starts only once the file is written.
					final boolean share = written;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							if (share)
								Helper.sharePhotoCardByMail(mShow3DImageWithFrameActivity, getApplicationContext(), temp.getAbsolutePath());
							else
								Toast.makeText(mShow3DImageWithFrameActivity, getString(R.string.error, getString(R.string.file_not_present)), Toast.LENGTH_LONG).show();
						}
					});
					
					}
				}
			}).start();
			break;
		}

		// The superclass handler is called for every item, including after the share has started.
		return super.onOptionsItemSelected(item);
	}
}
