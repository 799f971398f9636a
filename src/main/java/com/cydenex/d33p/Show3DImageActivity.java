/*
 * Shows one image file, named by the "filename" intent extra, on a custom surface view. onCreate
 * forces landscape on 3D-capable screens, decodes the file into Img3D and adds a MySurfaceview
 * holding that bitmap to the frame layout. It closes with an error toast if the file can't be
 * read. onDestroy recycles the bitmap and hands the view's surface back to the HTC DisplaySetting
 * call, ignoring errors from devices that lack it.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import java.io.IOException;

public class Show3DImageActivity extends Activity {

	
	private String selectedImagePath;
	
	BitmapFactory.Options options;
	FrameLayout fl;
	
	private Bitmap left_bitmap, right_bitmap;
	private Bitmap scale_bitmap;
	Photo mPhoto;

	int image_size = 62500;

	Bitmap left;

	Bitmap right;

	Bitmap Img3D;

	

	MySurfaceview mysurfaceview;

	BufferedInputStream buf;

	FileInputStream in;
	
	private Surface surface;
	

	private static final int SELECT_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image);
		
		
		options = new BitmapFactory.Options();
		
		fl = (FrameLayout) findViewById(R.id.surfaceview_layout);

		// Landscape is forced only when Helper reports 3D screen support; other devices keep their
		// default orientation.
		if (Helper.isSupport3DScreen())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		String fileName=null;

		if(getIntent().getExtras().getString("filename")!=null)
		{
			fileName=getIntent().getExtras().getString("filename");
		}

		if(getIntent().getExtras().getSerializable("mPhoto")!=null){
			mPhoto = (Photo) getIntent().getExtras().getSerializable("mPhoto");
		}

		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		
		File file = new File(fileName);

		FileInputStream fis;
		try {
			fis = new FileInputStream(file); 
			 
			Img3D = BitmapFactory.decodeStream(fis);
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Nothing to show: the user is told, and the viewer closes.
			Toast.makeText(this, getString(R.string.error, getString(R.string.file_not_present)), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mysurfaceview = new MySurfaceview(this,Img3D);
					
		// The surface is kept so that onDestroy can reset its stereoscopic format.
		surface = mysurfaceview.getSurface();
		mysurfaceview.setBitmap(Img3D);
		fl.addView(mysurfaceview);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
		if (Img3D != null) Img3D.recycle();
		System.gc();
		if(surface != null){
			// Missing HTC classes, a missing native library and runtime failures are all
			// swallowed, so the call fails quietly on other devices.
			try {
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

	public boolean isNeedSetSampleSize(Bitmap bitmap) {
		// The threshold is 640 × 600 = 384000 pixels. An 800 × 600 image (480000) returns true,
		// while exactly 640 × 600 returns false because the test is strict.
		if (bitmap.getWidth() * bitmap.getHeight() > 640 * 600) {
			return true;
		}

		return false;
	}

	

	public void setNewImage() {

	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Reads the file path column for the content URI and returns the first row's value; the
		// query must yield at least one row.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

}
