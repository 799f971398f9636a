/*
 * Plays a bundled splash video full screen and then opens MainActivity. Before playback it calls
 * Helper.createNoMedia if the D33P folder exists, and it upgrades the database through
 * DatabaseHelper.updateDBTOV2. The completion listener starts the next activity and finishes this
 * one, while onPause and onResume pause and restart the video.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.Helper;

import java.io.File;

public class SplashActivity extends Activity {
	public static String KEY_VIDEO_URL = "videoURL";
	public static String KEY_VIDEO_NAME = "videoName";
	public static String KEY_VIDEO_ALLOW_BACK = "isAllowBack";
	public static String KEY_VIDEO_ENABLE_MEDIA_CONTROL = "isEnableMediaController";

	private VideoView _videoHolder;
	private Context _context;
	private int _videoResourceID;
	private String _videoPath;
	private boolean _isAllowBack;
	private boolean _isEnableMediaController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		// Fixed settings: the raw splash video, back disabled, no media controller.
		_videoResourceID = R.raw.splash;
		_isAllowBack =false;
		_isEnableMediaController = false;
		
		File app_folder=new File(Environment.getExternalStorageDirectory()+"/D33P");
		if(app_folder.exists())Helper.createNoMedia();
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		_context = this;
		SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
		// Runs the database upgrade on the UI thread before the video starts.
		DatabaseHelper.updateDBTOV2(db);
		db.close();

		_videoPath = "android.resource://" + getPackageName() + "/raw/";

		setContentView(R.layout.splash);
		_videoHolder = (VideoView) findViewById(R.id.surface_view);

		if (_isEnableMediaController) {
			MediaController mc = new MediaController(_context);
			_videoHolder.setMediaController(mc);
		}

		_videoHolder.setVideoURI(Uri.parse(_videoPath + _videoResourceID));
		_videoHolder.setVisibility(View.VISIBLE);
		_videoHolder.requestFocus();
		
		_videoHolder.start();
		
		
		// Once the video is prepared, waits 1000 ms and then empties the progress container, so
		// the loading views disappear one second later.
		_videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				final Handler videoHandler = new Handler();
				videoHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						LinearLayout progressViewContainer = (LinearLayout) findViewById(R.id.progress_view_container);
						progressViewContainer.removeAllViews();
						
						
					}
				}, 1000);
			}
		});

		_videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is consumed; back finishes the activity only when _isAllowBack is set,
		// and onCreate leaves it false.
		if (keyCode == KeyEvent.KEYCODE_BACK && _isAllowBack)
			this.finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		_videoHolder = null;
		_context = null;
		_videoPath = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts playback on every resume, including the first one right after onCreate.
		_videoHolder.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_videoHolder.pause();
	}
}
