/*
 * Shows saved or online photos either one at a time or as a swipeable gallery, with an overlay
 * that gives the author, album, caption, share controls, a beautify button and left/right arrows.
 * onStart picks the mode: a nonzero dbId or a missing list loads one row from the local "photo"
 * table on a worker thread, otherwise the gallery gets an adapter that loads each item on its own
 * thread and posts the result to the UI thread. Touches on the gallery pass through a
 * GestureDetector into this fragment's gesture callbacks, which step the selection and forward to
 * the Gallery. Worker threads write mPhoto, isCached and mPhotoList entries that onClick later
 * reads, and the static _photoidx carries the selected position between runs.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.Helper;
import com.cydenex.d33p.helper.ImageCache;
import com.cydenex.d33p.view.D33PPhotoDetailView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {
	/**
	 * Static, so one value is shared by every instance and outlives a recreated fragment; set by
	 * the list constructor, by onFling and by a download click, and read by onStart as the gallery
	 * selection.
	 */
	private static int _photoidx;
	/**
	 * Zero means no database row was given; any other value makes onStart load that row in
	 * single-photo mode.
	 */
	private long dbId = 0;
	private D33PPhotoDetailView _D33PPhotoDetailView;
	private ImageView mImage;
	private ImageView arror_left, arror_right;
	private Gallery mGallery;
	private GestureDetector mGestureDetector;
	/**
	 * In single-photo mode the shown photo; in the online gallery, the database copy of the
	 * selected photo whenever isCached is true.
	 */
	private Photo mPhoto;
	/**
	 * Null means single-photo mode; both gallery adapters wrap this list and index it by item
	 * position.
	 */
	private List<Photo> mPhotoList;
	private ProgressBar mProgressBar;
	/**
	 * Written by onStart's worker thread and then read by the runnable it posts to the UI thread.
	 */
	private Bitmap bitmap = null;
	/**
	 * Set only by the selected item's loader in PhotoListAdapter; the download click uses it to
	 * choose between mPhoto and the list entry.
	 */
	private boolean isCached = false;
	/**
	 * Chooses PhotoListAdapter and DownloadImageTask when true, ShowDownloadedGalleryAdapterV2 and
	 * DownloadOnlyBeautifiedImageTask when false.
	 */
	private boolean connectFB = false;
	private LayoutInflater mLayoutInflater;
	private GoogleAnalyticsTracker tracker;
	private FrameLayout gallery_item_wrapper, caption_layout;

	/**
	 * Results returned by InitTask; RESULT_SENT_EMAIL is matched against the request code in
	 * onActivityResult, not the result code.
	 */
	private final static int RESULT_OK = 0;
	private final static int RESULT_ERROR = 1;
	private final static int RESULT_SENT_EMAIL = 2;

	private int current_item;
	private PhotoListAdapter.ViewHolder viewHolder;
	private TextView caption;
	private AlphaAnimation _fadeIn;
	private AlphaAnimation _fadeOut;
	/**
	 * Set by InitTask.doInBackground on failure so onPostExecute can show its message.
	 */
	private Throwable mThrowable;
	private Activity mActivity = this.getActivity(); 
	

	/**
	 * Used when the framework recreates the fragment; onCreate then restores the mode from the
	 * saved state.
	 */
	public PhotoFragment() {
	}
	
	/**
	 * Single-photo mode: mPhotoList stays null, so onStart queries this row id.
	 */
	public PhotoFragment(long dbIdArg) {
		dbId = dbIdArg;
	}
	
	public PhotoFragment(Photo photo) {
		this.mPhoto = photo;
		// Single-photo mode reads the photo's own row.
		dbId = photo.dbID;
	}
	
	/**
	 * dbId stays 0 and the list is non-null, so onStart takes the gallery path and selects
	 * whatever _photoidx already holds.
	 */
	public PhotoFragment(Photo photo, List<Photo> photos) {
		this.mPhoto = photo;
		this.mPhotoList = photos;
	}

	/**
	 * Gallery mode; the start index goes into the static field so onStart can select it once the
	 * views exist.
	 */
	public PhotoFragment(List<Photo> photos, int photoidx, boolean connectFacebook) {
		this.mPhotoList = photos;
		Log.i("PhotoFragment", "Target Image index" + _photoidx);
		_photoidx = photoidx;
		connectFB = connectFacebook;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 2 with the platform's success code (-1) gets through; the local
		// RESULT_OK of 0 is not used here.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == RESULT_SENT_EMAIL) {
			Log.i("aaaaaa", "resultCode:" + resultCode + ",requestCode:"
					+ requestCode);
			Toast.makeText(getActivity(), "email already sent",
					Toast.LENGTH_LONG).show();

			// The temporary image in the D33P folder of external storage is removed once the mail
			// has gone; delete simply returns false if the file is gone.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/D33P", "temp-red_cyan.jpg");
			file.delete();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreation comes back through the empty constructor; the mode and its photos come
		// from the saved state.
		if (savedInstanceState != null) {
			dbId = savedInstanceState.getLong("dbId");
			// A null saved list gives null here, which brings back single-photo mode in onStart.
			mPhotoList = (List<Photo>) savedInstanceState.getSerializable("photos");
			connectFB = savedInstanceState.getBoolean("connectFB");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("dbId", dbId);
		// Copied into an ArrayList because a List may not be Serializable; null is saved in
		// single-photo mode.
		outState.putSerializable("photos", mPhotoList == null ? null : new ArrayList<Photo>(mPhotoList));
		outState.putBoolean("connectFB", connectFB);
	}

	/**
	 * Builds the layout and wires the listeners; arrows, overlay and caption start hidden and are
	 * shown by the loaders once a photo is on screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle arg2) {
		Log.d("Facebook Photos", "onCreateView");
		Log.d("Facebook Photos", "config: "
				+ getActivity().getResources().getConfiguration().orientation);
		View v = inflater.inflate(R.layout.photo, container, false);
		View gallery_v = inflater.inflate(R.layout.photo_gallery_item,null);
		mImage = (ImageView) v.findViewById(R.id.gallery_image);
		mImage.setOnClickListener(this);
		arror_left = (ImageView) v.findViewById(R.id.photo_arror_left);
		arror_right = (ImageView) v.findViewById(R.id.photo_arror_right);
		arror_left.setVisibility(View.GONE);
		arror_right.setVisibility(View.GONE);
		
		// ImageView alpha runs 0 to 255, so 100 leaves the arrows about 39% opaque.
		arror_left.setAlpha(100);
		arror_right.setAlpha(100);
		
		arror_left.setOnClickListener(this);
		arror_right.setOnClickListener(this);
		mProgressBar = (ProgressBar) v.findViewById(R.id.gallery_progress);
		mGallery = (Gallery) v.findViewById(R.id.image_gallery);
		mGestureDetector = new GestureDetector(this);

		Button b = (Button) v.findViewById(R.id.download);
		b.setOnClickListener(this);
		b.setVisibility(View.GONE);

		// Neighbouring items are fully transparent, so only the selected photo shows.
		mGallery.setUnselectedAlpha(0);
		// The gap between items is half the screen width, e.g. a 480 px wide display gives 240 px,
		// which keeps neighbours off screen.
		mGallery.setSpacing(getActivity().getWindowManager().getDefaultDisplay().getWidth()/2);

		// Gallery touches go to onTouch and the gesture detector instead of straight to the
		// Gallery.
		mGallery.setOnTouchListener(this);

		_D33PPhotoDetailView = (D33PPhotoDetailView) v
				.findViewById(R.id.dPPhotoDetailView1);
		_D33PPhotoDetailView.setButtonOnClickListener(this);
		_D33PPhotoDetailView.setVisibility(View.GONE);

		caption_layout = (FrameLayout) v.findViewById(R.id.photo_framelayout);
		// Caption background alpha 100 of 255 keeps the photo visible behind it.
		caption_layout.getBackground().setAlpha(100);
		caption_layout.bringToFront();
		caption = (TextView) v.findViewById(R.id.photo_caption);
		caption.setText("");
		caption.setLines(1);
		
		caption_layout.setVisibility(View.GONE);

		mGallery.setOnItemClickListener(this);

		ImageView iv = (ImageView) gallery_v
						.findViewById(R.id.photo_gallery_image);
		iv.setOnClickListener(this);

		// Both fades last 500 ms and are used when onItemClick toggles the overlay.
		_fadeIn = new AlphaAnimation(0, 1);
		_fadeIn.setDuration(500);
		_fadeOut = new AlphaAnimation(1, 0);
		_fadeOut.setDuration(500);
		
		Log.i("PhotoFragment", "Current Image index" + _photoidx);
		return v;
	}

	

	@Override
	public void onResume() {
		super.onResume();
		// The tracker is kept in a field because the overlay's share controls are given it when a
		// photo loads.
		tracker = ActivityTracker.getTracker(getActivity(), Constants.PAGE_PHOTO);
		tracker.trackPageView(Constants.PAGE_PHOTO);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() != null) {
			// Single-photo path. With dbId 0 and no list, the query asks for _id "0"; when no such
			// row exists, the "Photo not found" toast follows.
			if (dbId != 0 || mPhotoList == null) {
				Log.i("photo flow", "2.1");
				// The spinner shows and the gallery hides until the worker thread posts the photo.
				mProgressBar.setVisibility(View.VISIBLE);
				mGallery.setVisibility(View.GONE);

				new Thread(new Runnable() {
					@Override
					public void run() {
						// The database is opened and queried on the worker thread so the UI thread
						// does not wait on disk.
						SQLiteDatabase mDB = new DatabaseHelper(getActivity()).getReadableDatabase();
						Cursor c = mDB.query("photo", null, "_id = ?", 
								new String[] {"" + dbId}, null, null, null);
						// moveToFirst is false when no row matched.
						if (!c.moveToFirst()) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(),
												getString(R.string.error, "Photo not found"), 
												Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							mPhoto = DatabaseHelper.createFromCursor(c);
							// The file is decoded against a 2 * 1024 * 1024 = 2,097,152-byte
							// budget.
							bitmap = Helper.getScaledBitmapByMemorySize(mPhoto.filename, 2 * 1024 * 1024);
							// The fragment can be detached while the thread runs; then nothing is
							// posted.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The button offers beautifying until a beautified file
										// exists, then offers to show it.
										if (mPhoto.filenameBeautified == null) {
											_D33PPhotoDetailView
													.setButtonText(R.string.download_and_beautify);
										} else {
											_D33PPhotoDetailView
													.setButtonText(R.string.see_beautify);
										}
										_D33PPhotoDetailView.setAuthor(mPhoto.ownerName);
										_D33PPhotoDetailView.setAlbumName(mPhoto.albumname);
										_D33PPhotoDetailView.enableShare(tracker, true, mPhoto);
										mImage.setImageBitmap(bitmap);
										mProgressBar.setVisibility(View.GONE);
										_D33PPhotoDetailView.setVisibility(View.VISIBLE);
										caption_layout.setVisibility(View.VISIBLE);
									}
								});
							}
						}
						// Cursor and database are closed on the worker thread after either branch;
						// the posted runnable reads only mPhoto and bitmap.
						c.close();
						mDB.close();
					}
				}).start();
			}
			else 
			{
				// (3.1)
				Log.i("photo flow", "3.1");				
				mGallery.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mImage.setVisibility(View.GONE);
				// Online photos need the loader that asks Facebook for metadata; downloaded photos
				// load from local files.
				if (connectFB) {
					mGallery.setAdapter(new PhotoListAdapter());
				} else {
					mGallery.setAdapter(new ShowDownloadedGalleryAdapterV2());
				}
				// Selects the stored index with animation once the adapter is in place.
				mGallery.setSelection(_photoidx, true);
			}
		}

		// Both paths leave the arrows hidden; the gallery loaders show them after an item loads.
		arror_left.setVisibility(View.GONE);
		arror_right.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Saves the position in _photoidx so the same photo is selected when onStart runs again,
		// then starts the download task for the chosen photo and hides the overlay.
		case R.id.download:
			if (connectFB) {
				// A database copy found by the selected item's loader takes the place of the list
				// entry.
				if(isCached)
					new DownloadImageTask(this).execute(mPhoto);
				else {
					_photoidx = mGallery.getSelectedItemPosition();
					new DownloadImageTask(this).execute(mPhotoList.get(mGallery.getSelectedItemPosition()));
				}
			} else {
				// No list means single-photo mode, so the photo read from the database is used.
				if (mPhotoList == null) {
					new DownloadOnlyBeautifiedImageTask(this).execute(mPhoto);
				} else {
					_photoidx = mGallery.getSelectedItemPosition();
					new DownloadOnlyBeautifiedImageTask(this).execute(mPhotoList.get(mGallery.getSelectedItemPosition()));
				}
			}
			arror_left.setVisibility(View.GONE);
			arror_right.setVisibility(View.GONE);
			_D33PPhotoDetailView.setVisibility(View.GONE);
			caption_layout.setVisibility(View.GONE);
			break;
		// A tap on the single image toggles the overlay and caption, without fades.
		case R.id.gallery_image:
			if (_D33PPhotoDetailView.getVisibility() == View.VISIBLE) {
				_D33PPhotoDetailView.setVisibility(View.GONE);
				caption_layout.setVisibility(View.GONE);
			} else {
				_D33PPhotoDetailView.setVisibility(View.VISIBLE);
				caption_layout.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.photo_arror_left:
			// Steps back one item unless the first is selected.
			if (mGallery.getSelectedItemPosition() != 0) {
				arror_left.setVisibility(View.GONE);
				arror_right.setVisibility(View.GONE);
				mGallery.setSelection(mGallery.getSelectedItemPosition() - 1, true);
				_D33PPhotoDetailView.setVisibility(View.GONE);
				caption_layout.setVisibility(View.GONE);
			}
			break;

		case R.id.photo_arror_right:
			// Steps forward unless the last is selected; with 5 photos, position 4 does nothing.
			if (mGallery.getSelectedItemPosition() != (mPhotoList.size() - 1)) {
				arror_left.setVisibility(View.GONE);
				arror_right.setVisibility(View.GONE);
				mGallery.setSelection(mGallery.getSelectedItemPosition() + 1, true);
				_D33PPhotoDetailView.setVisibility(View.GONE);
				caption_layout.setVisibility(View.GONE);
			}
			break;

		// Opens CardFrameActivity with the shown photo and its large-image URL; in gallery mode
		// both come from the selected list entry.
		case R.id.button_ecard:

			Intent i = new Intent();
			if (mPhotoList == null) {
				i.putExtra("Photo", mPhoto);
				i.putExtra("srcBig", mPhoto.srcBig);
			} else {
				i.putExtra("Photo",
						mPhotoList.get(mGallery.getSelectedItemPosition()));
				i.putExtra("srcBig",
						mPhotoList.get(mGallery.getSelectedItemPosition()).srcBig);
			}
			i.setClass(getActivity(), CardFrameActivity.class);
			startActivity(i);
			break;
		}
	}

	/**
	 * Toggles the overlay with fades. When showing it, the arrows follow position: the first item
	 * gets only the right arrow, the last only the left, any other both.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (_D33PPhotoDetailView.getVisibility() == View.VISIBLE) {
			_D33PPhotoDetailView.startAnimation(_fadeOut);
			_D33PPhotoDetailView.setVisibility(View.GONE);
			caption_layout.startAnimation(_fadeOut);
			caption_layout.setVisibility(View.GONE);
			// Arrows already hidden are not faded again.
			if(arror_left.getVisibility() != View.GONE){
				arror_left.setVisibility(View.GONE);
				arror_left.startAnimation(_fadeOut);
			}
			if(arror_right.getVisibility() != View.GONE){
				arror_right.setVisibility(View.GONE);
				arror_right.startAnimation(_fadeOut);
			}
		} else {
			_D33PPhotoDetailView.startAnimation(_fadeIn);
			_D33PPhotoDetailView.setVisibility(View.VISIBLE);
			caption_layout.startAnimation(_fadeIn);
			caption_layout.setVisibility(View.VISIBLE);
			if (mGallery.getSelectedItemPosition() == 0) {
				arror_right.setVisibility(View.VISIBLE);
				arror_right.startAnimation(_fadeIn);
			} else if (mGallery.getSelectedItemPosition() == (mGallery.getCount() - 1)) {
				arror_left.setVisibility(View.VISIBLE);
				arror_left.startAnimation(_fadeIn);
			} else {
				arror_right.setVisibility(View.VISIBLE);
				arror_right.startAnimation(_fadeIn);
				arror_left.setVisibility(View.VISIBLE);
				arror_left.startAnimation(_fadeIn);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is returned, so the Gallery's own touch handling runs only for
		// events the detector did not consume.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false lets the down event reach the Gallery's own touch handling as well.
		return false;
	}

	/**
	 * A horizontal travel over 100 px steps one item: a start x of 400 and an end x of 250 give
	 * 150, so the next item is selected unless the last is showing. The position is stored in
	 * _photoidx and the fling goes on to the Gallery with its x speed cut to an eighth, e.g. 2400
	 * px/s becomes 300.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		if (e1.getX() > e2.getX()) {
			if (e1.getX() - e2.getX() > 100) {
				if(mGallery.getSelectedItemPosition() != (mGallery.getCount() - 1))
				mGallery.setSelection(mGallery.getSelectedItemPosition() + 1,true);
			}
		} else {
			if ((e2.getX() - e1.getX()) > 100) {
				if(mGallery.getSelectedItemPosition() != 0)
					mGallery.setSelection(mGallery.getSelectedItemPosition() - 1,true);
			}
		}
		_photoidx = mGallery.getSelectedItemPosition();
		return mGallery.onFling(e1, e2, velocityX/8, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mGallery.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		// The overlay and arrows hide while a drag is in progress; a tap or a finished load brings
		// them back.
		_D33PPhotoDetailView.setVisibility(View.GONE);
		caption_layout.setVisibility(View.GONE);
		arror_left.setVisibility(View.GONE);
		arror_right.setVisibility(View.GONE);
		return mGallery.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		mGallery.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return mGallery.onSingleTapUp(e);
	}


	/**
	 * Photo Adapter
	 * This is for the Facebook photos to beautify
	 */
	public class PhotoListAdapter extends ArrayAdapter<Photo> {
		/**
		 * Wraps mPhotoList itself, so the fields the loaders fill in are seen by the later steps.
		 */
		public PhotoListAdapter() {
			super(getActivity(), android.R.layout.simple_gallery_item,
					mPhotoList);
		}

		/**
		 * When the fragment is attached, a fresh item view is inflated whatever convertView holds,
		 * shown as a spinner, and a thread is started. That thread gets the photo's metadata
		 * through an FQL query and Graph requests, fetches the large image, checks the local cache
		 * and posts the result to the UI thread. Without an attached fragment, convertView is
		 * returned as given.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View tempview = convertView;
			if (getActivity() != null) {
				tempview = View.inflate(getActivity(), R.layout.photo_gallery_item, null);
				tempview.setTag(new ViewHolder(tempview));
				final ViewHolder viewHolder = (ViewHolder) tempview.getTag();
				viewHolder.image.setImageBitmap(null);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.image.setVisibility(View.GONE);
				arror_left.setVisibility(View.GONE);
				arror_right.setVisibility(View.GONE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each item's thread keeps its own bitmap, so items loading at once never swap them.
						Bitmap bitmap = null;
						try {
							if (getActivity() != null) {
								Facebook facebook = FacebookUtils
										.getFacebook(getActivity()
												.getApplicationContext());
								
								// Reads one photo by pid; the rows come back as a JSON array and
								// only the first is used.
								JSONArray photosData = FacebookUtils
										.fqlQuery(
												facebook,
												"SELECT pid, modified, album_object_id,"
														+ " object_id, src, src_big, caption, owner FROM photo WHERE pid=\""
														+ mPhotoList.get(position).id + "\"");
								
								// getString throws when owner is missing, which sends the item to
								// the error icon; the optString fields become "" instead.
								mPhotoList.get(position).owner = photosData
										.getJSONObject(0).getString("owner");
								mPhotoList.get(position).src = photosData
										.getJSONObject(0).optString("src");
								mPhotoList.get(position).srcBig = photosData
										.getJSONObject(0).optString("src_big");
								mPhotoList.get(position).caption = photosData
										.getJSONObject(0).optString("caption");
								mPhotoList.get(position).photoId = photosData
										.getJSONObject(0)
										.optString("object_id");
								
								// The owner's Graph response is JSON text whose "name" field is
								// read below.
								String name = facebook.request(mPhotoList.get(position).owner);
								Bundle parameters = new Bundle();
								String albumname = facebook.request(photosData.getJSONObject(0).getString("album_object_id"),
										parameters,"GET");

								Log.i("Facebook response",
										"Get User: " + name
												+ "\n"
												+ photosData.getJSONObject(0)
														.getString("caption"));
								JSONObject mJSONObject = new JSONObject(name);
								Log.i("Facbook response", "Get User: " + albumname);
								String photocap = photosData.getJSONObject(0).optString("caption");
								mPhotoList.get(position).caption = photocap;

								mPhotoList.get(position).ownerName = mJSONObject.getString("name");
								
								// A response of "false" means the album could not be read, so a
								// name is built from the owner, e.g. ownerName "N" gives "N's
								// album".
								if (albumname.equals("false")) {
									mPhotoList.get(position).albumname = mPhotoList.get(position).ownerName + "'s album";
								} else {
									JSONObject albumJSONObject = new JSONObject(albumname);
									mPhotoList.get(position).albumname = albumJSONObject.getString("name");
								}

								SQLiteDatabase mDB = new DatabaseHelper(getActivity()).getReadableDatabase();

								// The large image is fetched through ImageCache by URL.
								bitmap = ImageCache.getBitmapByURL(getActivity(), mPhotoList.get(position).srcBig);
								
								// A photo already cached with a frame is read back from the
								// database into mPhoto and isCached is set. The overlay and the
								// download button then work on the stored copy rather than the
								// list entry.
								// Only the selected item's thread sets them, as the overlay and the
								// download button tell of the selected photo.
								boolean selected = position == mGallery.getSelectedItemPosition();
								if (selected && DatabaseHelper.isCachedPhotoWithFrame(mDB,mPhotoList.get(position).photoId)) {
									Cursor cursor = mDB.query("photo", null, "photoId = ?",
											new String[] {"" + mPhotoList.get(position).photoId}, null, null, null);
									cursor.moveToFirst();
									cursor.close();
									mPhoto = new Photo();
									// Fills mPhoto from the stored row for this photoId; the Photo
									// built on the line above is replaced.
									mPhoto = DatabaseHelper.copyFromCursor(mDB, mPhotoList.get(position).photoId);
									isCached = true;
								}
								else if (selected)
									isCached = false;
								
								// The database is closed only on the success path.
								mDB.close();
							}
						} catch (Exception e1) {
							Log.e("Facebook Photos", "Error loading cover", e1);
							if (getActivity() != null) {
								// Any failure in the chain shows the platform's close icon for
								// this item, and only if the fragment is still attached.
								bitmap = BitmapFactory.decodeResource(
										getActivity().getResources(),
										android.R.drawable.ic_menu_close_clear_cancel);
							}
						} finally {
							// A final copy so the UI runnable can capture this thread's bitmap.
							final Bitmap loaded = bitmap;
							if (getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A neighbour's loader leaves the overlay to the selected photo's.
										boolean selected = position == mGallery.getSelectedItemPosition();
										// A cached photo shows the stored copy with sharing
										// enabled; an uncached one shows the list entry with
										// sharing disabled.
										if(selected && isCached){
											if (mPhoto.filenameBeautified != null)
												_D33PPhotoDetailView.setButtonText(R.string.see_beautify);
											else
												_D33PPhotoDetailView.setButtonText(R.string.download_and_beautify);
											_D33PPhotoDetailView.setAuthor(mPhoto.ownerName);
											_D33PPhotoDetailView.setAlbumName(mPhoto.albumname);
											_D33PPhotoDetailView.enableShare(tracker, true, mPhoto);
											caption.setText(mPhoto.caption);
										} else if (selected) {
											if (mPhotoList.get(position).filenameBeautified != null)
												_D33PPhotoDetailView.setButtonText(R.string.see_beautify);
											else
												_D33PPhotoDetailView.setButtonText(R.string.download_and_beautify);
											_D33PPhotoDetailView.enableShare(tracker, false, mPhotoList.get(position));
											_D33PPhotoDetailView.setAuthor(mPhotoList.get(position).ownerName);
											_D33PPhotoDetailView.setAlbumName(mPhotoList.get(position).albumname);
											caption.setText(mPhotoList.get(position).caption);
										}
										// The item view is updated whether or not it is selected.
										viewHolder.progressBar.setVisibility(View.GONE);
										viewHolder.image.setImageBitmap(loaded);
										viewHolder.image.setVisibility(View.VISIBLE);
										// The same arrow rule as onItemClick: first gets right,
										// last gets left, others get both.
										if (mGallery.getSelectedItemPosition() == 0) {
											arror_right.setVisibility(View.VISIBLE);
										} else if (mGallery.getSelectedItemPosition() == (mGallery.getCount() - 1)) {
											arror_left.setVisibility(View.VISIBLE);
										} else if (mGallery.getSelectedItemPosition() == 0
												&& mGallery.getSelectedItemPosition() == (mGallery.getCount() - 1)) {
											arror_left.setVisibility(View.GONE);
											arror_right.setVisibility(View.GONE);
										} else {
											arror_left.setVisibility(View.VISIBLE);
											arror_right.setVisibility(View.VISIBLE);
										}
										// The overlay and caption are shown after every item's
										// load.
										_D33PPhotoDetailView.setVisibility(View.VISIBLE);
										caption_layout.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					}
				}).start();
			}
			return tempview;
		}

		// wrap for performance
		public class ViewHolder {
			public ImageView image;
			public ProgressBar progressBar;

			public ViewHolder(View base) {
				// Writes the fragment field, so it holds the wrapper of the item built last.
				gallery_item_wrapper = (FrameLayout) base.findViewById(R.id.photo_gallery_wrapper);
				boolean isfree = Constants.isfree;

				image = (ImageView) base.findViewById(R.id.photo_gallery_image);
				ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
				imageLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				imageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				image.setLayoutParams(imageLayoutParams);
				progressBar = (ProgressBar) base.findViewById(R.id.photo_gallery_loading);
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * InitTask
	 * Loads the photos attached to wall posts
	 */
	public class InitTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// The Integer result is unboxed and compared with the local RESULT_OK of 0.
			if (result == RESULT_OK) { // OK, we got the photo list
				try {
					mGallery.setAdapter(new PhotoListAdapter());
				} catch (Exception e) {
				
				}
			} else {
				if (getActivity() != null) {
					Toast.makeText(getActivity(),
							getString(R.string.error, mThrowable.getLocalizedMessage()), Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The list is replaced before any query, so a failed or skipped load leaves an empty
			// list.
			mPhotoList = new ArrayList<Photo>();
			try {
				Facebook facebook = FacebookUtils.getFacebook(getActivity().getApplicationContext());
				// An invalid session skips the query and still returns RESULT_OK with an empty
				// list.
				if (facebook.isSessionValid()) {
					JSONArray postsData = FacebookUtils.fqlQuery(facebook,
									"SELECT attachment "
											+ "FROM stream WHERE filter_key='others' LIMIT 1000");
					Log.d("Facebook Photos", "Got " + postsData.length()
							+ " wall posts");

					for (int i = 0; i < postsData.length(); i++) {
						JSONObject obj = postsData.getJSONObject(i);
						// A post without an "attachment" object throws and ends the load with
						// RESULT_ERROR; an attachment without "media" is skipped.
						if (obj.getJSONObject("attachment").has("media")) {
							JSONArray media = obj.getJSONObject("attachment").getJSONArray("media");
							for (int j = 0; j < media.length(); j++) {
								JSONObject d = media.getJSONObject(j);
								// optString returns "" for a missing type, so such media are
								// skipped; only src_big is kept for each photo.
								if ("photo".equals(d.optString("type"))) {
									JSONObject photo = d.getJSONObject("photo");
									Photo mPhoto = new Photo();
									mPhoto.srcBig = photo.getString("src_big");
									mPhotoList.add(mPhoto);
								}
							}
						}
					}
				}
			} catch (final Exception e) {
				Log.e("Facebook Photos", "Error initializing", e);
				mThrowable = e;
				return RESULT_ERROR;
			}
			return RESULT_OK;
		}
	}

	/**
	 * ShowDownloadedGalleryAdapter This adapter is for Photos downloaded
	 */
	public class ShowDownloadedGalleryAdapterV2 extends ArrayAdapter<Photo> {
		/**
		 * Wraps mPhotoList, which holds photos already saved on the device.
		 */
		public ShowDownloadedGalleryAdapterV2() {
			super(getActivity(), android.R.layout.simple_gallery_item,
					mPhotoList);
		}

		/**
		 * Like PhotoListAdapter but with no network calls: each new item view loads its image from
		 * the photo's local file on its own thread. Once the image is posted, the overlay is
		 * refreshed from the selected photo.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View tempview = convertView;
			if (getActivity() != null) {
				tempview = View.inflate(getActivity(),
						R.layout.photo_gallery_item, null);
				tempview.setTag(new ViewHolder(tempview));
				final ViewHolder viewHolder = (ViewHolder) tempview.getTag();
				
				viewHolder.image.setImageBitmap(null);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.image.setVisibility(View.GONE);
				arror_left.setVisibility(View.GONE);
				arror_right.setVisibility(View.GONE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each item's thread keeps its own bitmap, so items loading at once never swap them.
						Bitmap bitmap = null;
						try {
							if (getActivity() != null) {
								// The bitmap is read from the stored file through ImageCache.
								bitmap = ImageCache.getBitmapByFile(getActivity(), 
										mPhotoList.get(position).filename);
							}
						} catch (Exception e1) {
							Log.e("Facebook Photos", "Error loading cover", e1);
							// A failed read shows the platform's close icon.
							bitmap = BitmapFactory.decodeResource(getResources(),
									android.R.drawable.ic_menu_close_clear_cancel);
						} finally {
							final Bitmap loaded = bitmap;
							if (getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											viewHolder.progressBar.setVisibility(View.GONE);
											viewHolder.image.setImageBitmap(loaded);
											viewHolder.image.setVisibility(View.VISIBLE);
											// The overlay tells of the selected photo, not of a neighbour built beside it.
											Photo selected = mPhotoList.get(mGallery.getSelectedItemPosition());
											_D33PPhotoDetailView.setAuthor(selected.ownerName);
											_D33PPhotoDetailView.setAlbumName(selected.albumname);
											caption.setText(selected.caption);
											_D33PPhotoDetailView.enableShare(tracker, true, selected);
											if (selected.filenameBeautified != null)
												_D33PPhotoDetailView.setButtonText(R.string.see_beautify);
											else
												_D33PPhotoDetailView.setButtonText(R.string.download_and_beautify);
											// The same arrow rule as onItemClick: first gets
											// right, last gets left, others get both.
											if (mGallery.getSelectedItemPosition() == 0) {
												arror_right.setVisibility(View.VISIBLE);
											} else if (mGallery.getSelectedItemPosition() == (mGallery.getCount() - 1)) {
												arror_left.setVisibility(View.VISIBLE);
											} else if (mGallery.getSelectedItemPosition() == 0
													&& mGallery.getSelectedItemPosition() == (mGallery.getCount() - 1)) {
												arror_left.setVisibility(View.GONE);
												arror_right.setVisibility(View.GONE);
											} else {
												arror_left.setVisibility(View.VISIBLE);
												arror_right.setVisibility(View.VISIBLE);
											}
											_D33PPhotoDetailView.setVisibility(View.VISIBLE);
											caption_layout.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					}
				}).start();
			};
			return tempview;
		}

		// wrap for performance
		public class ViewHolder {
			public ImageView image;
			public ProgressBar progressBar;
			
			public ViewHolder(View base) {
				gallery_item_wrapper = (FrameLayout) base.findViewById(R.id.photo_gallery_wrapper);
				boolean isfree = Constants.isfree;
				image = (ImageView) base.findViewById(R.id.photo_gallery_image);
				ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
				imageLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				imageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				image.setLayoutParams(imageLayoutParams);
				progressBar = (ProgressBar) base.findViewById(R.id.photo_gallery_loading);
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}
