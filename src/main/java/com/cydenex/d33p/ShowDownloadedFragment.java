/*
 * Loads downloaded photos, displays them and handles the action buttons for them. onCreateView
 * binds the views and sets up the gallery. onStart then either queries the photo table on a worker
 * thread and posts the scaled bitmap and button state back to the UI thread, or fills the gallery
 * from the list through an adapter that decodes each item on its own thread. The click handler
 * opens a share dialog, a contest popup whose button comes back into the same handler, or the
 * beautify task, and each of these reads the current photo through selectedPhoto. Touches on the
 * gallery pass through a gesture detector that hands each gesture on to the gallery.
 */
package com.cydenex.d33p;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.Helper;
import com.cydenex.d33p.helper.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one stored photo looked up by id, or a swipeable gallery over a list of photos. Which mode
 * runs depends only on whether a constructor, or the saved state, set mPhotos.
 */
public class ShowDownloadedFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

	private LayoutInflater mLayoutInflater;
	private Gallery mGallery;
	private ImageView mImage;
	private ProgressBar mProgressBar;
	/**
	 * onResume and the single-photo loader show one of Beautify and See and hide the other,
	 * depending on whether the photo has a beautified file name.
	 */
	private Button mShare, mSee, mBeautify, mContest;
	/**
	 * Row id in the photo table, used only when mPhotos is null.
	 */
	private long mId;
	/**
	 * Page loaded into the contest popup's WebView from the app's bundled assets.
	 */
	private String CONTEST_URL = "file:///android_asset/html/d33p_photo_contest.html";

	/**
	 * Set only by the cursor constructor; the single-photo loader opens its own database instead.
	 */
	private SQLiteDatabase db;

	private Cursor mCursor;
	private List<Photo> mPhotos;
	/**
	 * Filled by the loader thread in single-photo mode and read on the UI thread by onResume and
	 * the click handlers; it stays null until the query finds the row.
	 */
	private Photo mPhoto;
	private Bitmap bitmap;
	/**
	 * Gallery position selected in onStart; saved and restored across recreation.
	 */
	private int photoidx;
	private GestureDetector mGestureDetector;

	public ShowDownloadedFragment() {
	}

	/**
	 * Single-photo mode: the row itself is fetched later, in onStart.
	 */
	public ShowDownloadedFragment(long id) {
		mId = id;
	}

	/**
	 * Keeps a database and cursor for the cursor adapter; mPhotos stays null, so onStart runs the
	 * single-photo lookup.
	 */
	public ShowDownloadedFragment(SQLiteDatabase db, Cursor mCursor, int photoidx) {
		this.db = db;
		this.mCursor = mCursor;
		this.photoidx = photoidx;
	}

	/**
	 * Gallery mode: photoidx is the item selected first.
	 */
	public ShowDownloadedFragment(List<Photo> photos, int photoidx) {
		mPhotos = photos;
		this.photoidx = photoidx;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreation comes back through the empty constructor; the id or the photos come from
		// the saved state.
		if (savedInstanceState != null) {
			// Missing keys read back as 0 and null, so a fragment saved in single-photo mode
			// restores with mPhotos null and stays in that mode.
			mId = savedInstanceState.getLong("id");
			mPhotos = (List<Photo>) savedInstanceState.getSerializable("photos");
			photoidx = savedInstanceState.getInt("photoidx");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("id", mId);
		// Copied into an ArrayList because putSerializable needs a Serializable and the List type
		// is not one; a null list is stored as null.
		outState.putSerializable("photos", mPhotos == null ? null : new ArrayList<Photo>(mPhotos));
		outState.putInt("photoidx", photoidx);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The buttons exist only after onCreateView and mPhoto only after the loader finishes, so
		// nothing is toggled until both are set; otherwise the buttons are refreshed each time the
		// fragment resumes.
		if (mPhoto != null && mBeautify != null && mSee != null) {
			if (mPhoto.filenameBeautified == null) {
				mBeautify.setVisibility(View.VISIBLE);
				mSee.setVisibility(View.GONE);
			} else {
				mBeautify.setVisibility(View.GONE);
				mSee.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Facebook Photos", "ShowDownloadedFragment: onCreateView");

		View v = inflater.inflate(R.layout.downloaded_photo, container, false);

		mImage = (ImageView) v.findViewById(R.id.image);
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);

		mShare = (Button) v.findViewById(R.id.share);
		mSee = (Button) v.findViewById(R.id.see);
		mBeautify = (Button) v.findViewById(R.id.beautify);
		mShare.setOnClickListener(this);
		mSee.setOnClickListener(this);
		mBeautify.setOnClickListener(this);

		mContest = (Button) v.findViewById(R.id.contest);
		mContest.setOnClickListener(this);
		mLayoutInflater = inflater;
		mGallery = (Gallery) v.findViewById(R.id.show_downloaded_gallery);
		mGestureDetector = new GestureDetector(this);
		// Alpha 0 makes every item except the selected one invisible.
		mGallery.setUnselectedAlpha(0);
		// Puts half the screen width between gallery items, for example 360 pixels on a
		// 720-pixel-wide display.
		mGallery.setSpacing(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2);
		mGallery.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		// Touches first go through onTouch and the gesture detector; when that returns true, the
		// gallery's own touch handling is skipped.
		mGallery.setOnTouchListener(this);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Single-photo mode: the spinner is shown while a worker thread opens the database and
		// decodes the file, keeping both off the UI thread.
		if (mPhotos == null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mGallery.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					SQLiteDatabase db = new DatabaseHelper(getActivity()).getReadableDatabase();
					// The id goes in as a bind argument, converted to a string.
					Cursor c = db.query("photo", null, "_id = ?", new String[] { "" + mId }, null, null, null);
					// When no row matches, mPhoto stays null, the spinner keeps showing, and only
					// a toast is posted.
					if (!c.moveToFirst()) {
						// getActivity() returns null once the fragment is detached, and the result
						// is then dropped.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), getString(R.string.error, "Photo not found"), Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						mPhoto = DatabaseHelper.createFromCursor(c);
						// Passes a limit of 2 * 1024 * 1024 = 2,097,152 bytes for the decoded
						// bitmap.
						bitmap = Helper.getScaledBitmapByMemorySize(mPhoto.filename, 2 * 1024 * 1024);
						if (getActivity() != null) {
							// Views may only be changed on the UI thread, so the button state and
							// image are posted back there.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mPhoto.filenameBeautified == null) {
										mBeautify.setVisibility(View.VISIBLE);
										mSee.setVisibility(View.GONE);
									} else {
										mBeautify.setVisibility(View.GONE);
										mSee.setVisibility(View.VISIBLE);
									}
									mImage.setImageBitmap(bitmap);
									mProgressBar.setVisibility(View.GONE);
								}
							});
						}
					}
					// Cursor and database are closed on both branches after the row has been read.
					c.close();
					db.close();
				}
			}).start();
		} else {
			mGallery.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mImage.setVisibility(View.GONE);

			// Gallery mode: the adapter loads every item itself, so the spinner is hidden at once.
			mGallery.setAdapter(new ShowDownloadedGalleryAdapterV2());
			// Jumps to the position given by the caller or restored from saved state.
			mGallery.setSelection(photoidx, true);

		}
	}

	/**
	 * One handler serves the fragment's buttons and also the contest popup's button, which
	 * d33pPopup points at this fragment.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			showShareList();
			break;
		case R.id.contest_button:
			// Only a converted photo can be entered; otherwise checkConverted3DDialog shows a
			// message instead.
			if (this.isConvertTo3D()) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + selectedPhoto().filename));
				intent.setType("image/jpeg");

				String[] mailTo = { "entries@example.com" };
				intent.putExtra(Intent.EXTRA_EMAIL, mailTo);
				intent.putExtra(Intent.EXTRA_CC, new String[] { Helper.getEmail(getActivity()).name });
				intent.putExtra(Intent.EXTRA_SUBJECT, "d33p for android - Photo Contest");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
				// Lets the user pick a mail app; the chooser title comes from confirm_contest.
				startActivity(Intent.createChooser(intent, getString(R.string.confirm_contest)));
			} else {
				checkConverted3DDialog();
			}
			break;
		case R.id.beautify:
			// Runs the beautify task on the single photo, or on the gallery item currently
			// selected.
			if (mPhotos == null)
				new DownloadOnlyBeautifiedImageTask(this).execute(mPhoto);
			else
				new DownloadOnlyBeautifiedImageTask(this).execute(mPhotos.get(mGallery.getSelectedItemPosition()));
			break;
		// Runs the same task as Beautify on the same choice of photo.
		case R.id.see:
			if (mPhotos == null) {
				new DownloadOnlyBeautifiedImageTask(this).execute(mPhoto);
			} else
				new DownloadOnlyBeautifiedImageTask(this).execute(mPhotos.get(mGallery.getSelectedItemPosition()));
			break;

		case R.id.contest:
			d33pPopup();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a two-row dialog list for Facebook and email; SimpleAdapter maps each row's keys to
	 * the icon and text views of share_list, so the text and icon arrays must keep the same length
	 * and order.
	 */
	private void showShareList() {
		String[] text = { getString(R.string.share_fb), getString(R.string.share_email) };
		int[] icon = { R.drawable.share_facebook, R.drawable.share_mail };
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < icon.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ImageView01", icon[i]);
			map.put("TextView01", text[i]);
			listItem.add(map);
		}

		SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), listItem, R.layout.share_list, new String[] { "ImageView01", "TextView01" },
				new int[] { R.id.share_icon, R.id.share_text });

		AlertDialog.Builder shareList = new AlertDialog.Builder(getActivity());

		shareList.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped row: 0 is Facebook, 1 is email.
				switch (which) {
				case 0:
					// Facebook asks for confirmation and then uploads on a worker thread; both
					// toasts appear at once and do not wait for the upload.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.confirm_share);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getActivity(), "Uploading...", Toast.LENGTH_LONG).show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The photo shown, not the bitmap that some gallery item loaded last.
									Photo photo = selectedPhoto();
									if (photo != null)
										Helper.sharePhotoToFB(getActivity(), Helper.getScaledBitmapByMemorySize(photo.filename, 2 * 1024 * 1024));
								}
							}).start();
							Toast.makeText(getActivity(), getActivity().getString(R.string.post_wall), Toast.LENGTH_LONG).show();

						}
					});
					builder.setNegativeButton(R.string.no, null);
					builder.show();
					break;
				case 1:
					// Email sharing needs a converted photo, just like a contest entry.
					if (isConvertTo3D())
						Helper.sharePhotoByMail(getActivity(), selectedPhoto());
					else
						checkConverted3DDialog();
					break;
				default:
					break;
				}
			}
		});
		shareList.show();

	}

	/**
	 * Shows the bundled contest page in a WebView inside a dialog, with a progress bar that
	 * follows page loading and a button whose clicks reach onClick under contest_button.
	 */
	public void d33pPopup() {

		int width = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getActivity().getWindowManager().getDefaultDisplay().getHeight();

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		View v = View.inflate(getActivity(), R.layout.contest_alert, null);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.contest_alert);

		WebView webview = (WebView) v.findViewById(R.id.contest_webview);
		webview.getSettings().setJavaScriptEnabled(true);

		Button button = (Button) v.findViewById(R.id.contest_button);
		button.setText(R.string.confirm_contest);

		button.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

		webview.loadUrl(CONTEST_URL, null);

		button.setOnClickListener(this);

		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		final ProgressBar pb = (ProgressBar) v.findViewById(R.id.contest_webview_progressbar);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is made visible on each progress report and hidden once loading reaches
				// 100.
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(progress);
				if (progress == 100) {
					pb.setVisibility(View.GONE);
				}
			}
		});

		alert.setView(v);
		alert.show();
	}

	/**
	 * A photo counts as converted only when a beautified file name is stored. In single-photo mode
	 * mPhoto must be loaded.
	 */
	public boolean isConvertTo3D() {
		return selectedPhoto().filenameBeautified != null;
	}

	/** The photo shown: the single one, or in gallery mode the selected one. */
	private Photo selectedPhoto() {
		return mPhotos == null ? mPhoto : mPhotos.get(mGallery.getSelectedItemPosition());
	}

	/**
	 * Tells the user that the photo has not been converted; the dialog has no buttons.
	 */
	public void checkConverted3DDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(R.string.no_d33pify);
		alert.show();
		return;
	}

	/**
	 * Wraps runnable in the same yes/no confirmation used for Facebook sharing; it runs on the UI
	 * thread only when Yes is pressed.
	 */
	private void showConfirmationDialog(final Runnable runnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_share);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runnable.run();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Binds cursor rows to gallery items, loading each row's file through ImageCache on a worker
	 * thread.
	 */
	private class ShowDownloadedGalleryAdapter extends CursorAdapter {

		public ShowDownloadedGalleryAdapter() {
			super(getActivity(), ShowDownloadedFragment.this.mCursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = View.inflate(context, R.layout.photo_gallery_item, null);
			v.setTag(new ViewHolder(v));
			return v;
		}

		/**
		 * The old image is cleared first so that a reused view does not show the previous row
		 * while the new one loads.
		 */
		@Override
		public void bindView(View view, final Context context, final Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.image.setVisibility(View.GONE);
			viewHolder.image.setImageBitmap(null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						bitmap = ImageCache.getBitmapByDB(getActivity(), cursor.getString(cursor.getColumnIndex("filename")));
					} catch (Exception e) {
						// The finally block still runs after this return, so the spinner is
						// replaced even when loading fails.
						return;
					} finally {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.image.setImageBitmap(bitmap);
									viewHolder.progressBar.setVisibility(View.GONE);
									viewHolder.image.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
			}).start();
		}

		/**
		 * Holds an item's views so that bindView does not have to look them up again.
		 */
		private class ViewHolder {
			public ViewHolder(View v) {
				image = (ImageView) v.findViewById(R.id.photo_gallery_image);
				progressBar = (ProgressBar) v.findViewById(R.id.photo_gallery_loading);
			}

			public ImageView image;
			public ProgressBar progressBar;
		}
	}

	/**
	 * Gallery adapter over mPhotos; only onStart's gallery branch creates it, where mPhotos is
	 * non-null.
	 */
	public class ShowDownloadedGalleryAdapterV2 extends ArrayAdapter<Photo> {

		public ShowDownloadedGalleryAdapterV2() {
			super(getActivity(), android.R.layout.simple_gallery_item, mPhotos);
		}

		/**
		 * Inflates a new item on every call instead of reusing convertView, so each item's load
		 * can only land in its own view; when the fragment is detached, convertView is returned as
		 * given.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (getActivity() != null) {
				v = View.inflate(getActivity(), R.layout.photo_gallery_item, null);
				v.setTag(new ViewHolder(v));
				final ViewHolder viewHolder = (ViewHolder) v.getTag();
				viewHolder.image.setImageBitmap(null);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.image.setVisibility(View.GONE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each item's thread keeps its own bitmap, so items loading at once never swap them.
						Bitmap bitmap = null;
						try {
							if (getActivity() != null) {
								bitmap = ImageCache.getBitmapByFile(getActivity(), mPhotos.get(position).filename);
							}
						} catch (Exception e) {
							Log.e("Facebook Photos", "Error loading cover", e);
							// A failed load shows the platform's close icon instead.
							bitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_close_clear_cancel);
						} finally {
							// Copied to a final local so the UI-thread runnable can capture it.
							final Bitmap loaded = bitmap;
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										viewHolder.progressBar.setVisibility(View.GONE);
										viewHolder.image.setImageBitmap(loaded);
										viewHolder.image.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					}
				}).start();
			}
			return v;
		}

		public class ViewHolder {
			/**
			 * Sets the image to wrap its content, overriding the size given in photo_gallery_item.
			 */
			public ViewHolder(View v) {
				image = (ImageView) v.findViewById(R.id.photo_gallery_image);
				ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
				imageLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				imageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				image.setLayoutParams(imageLayoutParams);
				progressBar = (ProgressBar) v.findViewById(R.id.photo_gallery_loading);
			}

			public ImageView image;
			public ProgressBar progressBar;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// pass a slowed-down horizontal fling on to the gallery
		return mGallery.onFling(e1, e2, velocityX / 4, velocityY);
	}

	/**
	 * This and the remaining gesture callbacks hand the event straight to the gallery's own
	 * handler.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		mGallery.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
}
