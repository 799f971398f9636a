/*
 * Shows a grid of photos found in attachments of others' stream posts and opens one when it is
 * tapped. Each onStart runs InitTask, which rebuilds mPhotos from an FQL query and then sets a
 * PhotoAdapter over that list. The adapter creates each cell and loads its image via ImageCache on
 * its own thread, then posts the bitmap back to the UI thread. A tap adds a PhotoFragment over the
 * grid with the whole list and the tapped position.
 */
package com.cydenex.d33p;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Passed from InitTask.doInBackground to onPostExecute.
	 */
	private static final int RESULT_OK = 0, RESULT_ERROR = 1;

	private GridView mGridView;
	/**
	 * Replaced with a new list on each InitTask run; the adapter is built over that same instance.
	 */
	private List<Photo> mPhotos;
	private View mLoading;
	private LayoutInflater mLayoutInflater;
	private Throwable mThrowable;
	private Bitmap bitmap;

	public WallFragment() {
		// -- default constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mLayoutInflater = inflater;
		final View v = mLayoutInflater.inflate(R.layout.wall_fragment,
				container, false);

		mGridView = (GridView) v.findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		mLoading = v.findViewById(R.id.loading);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads each time the fragment starts, so returning to it queries again; the null params
		// are ignored.
		new InitTask().execute((String[]) null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// -- get photo object
			final Photo photo = mPhotos.get(position);

			// -- open view
			final FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			// The grid is hidden rather than replaced and the transaction goes on the back stack,
			// so Back pops the PhotoFragment and shows this grid again.
			transaction.add(R.id.fragment_container, new PhotoFragment(mPhotos,
					parent.getPositionForView(view),true));
			transaction.addToBackStack(null);
			transaction.hide(this);
			transaction.commit();
		} catch (Exception e) {
			Log.w("Facebook Photos", "Error opening photo view", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public class InitTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mLoading.setVisibility(View.VISIBLE);
			// Clears the old grid while the new list loads.
			mGridView.setAdapter(null);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			mLoading.setVisibility(View.GONE);
			// An invalid session also returns RESULT_OK, which gives an empty grid.
			if (result.intValue() == RESULT_OK) {
				try {
					mGridView.setAdapter(new PhotoAdapter());
				} catch (Exception e) {
					// -- ignore, view destroyed
				}
			} else {
				// The task can finish after the fragment has detached; the error toast is then
				// skipped.
				if (getActivity() != null) {
					Toast.makeText(
							WallFragment.this.getActivity(),
							getString(
									R.string.error,
									mThrowable
											.getLocalizedMessage()),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			// -- initialize
			mPhotos = new ArrayList<Photo>();
			try {
				final Facebook facebook = FacebookUtils
						.getFacebook(getActivity().getApplicationContext());
				// With no valid session no query is made and the list stays empty.
				if (facebook.isSessionValid()) {
					// -- get wall posts
					JSONArray posts = FacebookUtils
							.fqlQuery(
									FacebookUtils.getFacebook(getActivity()),
									"SELECT attachment FROM stream WHERE filter_key='others' LIMIT 1000");  //$NON-NLS-1$
					Log.d("Facebook Photos", "Got " + posts.length() + " wall posts");
					for (int i = 0; i < posts.length(); i++) {
						final JSONObject post = posts.getJSONObject(i);

						// getJSONObject throws when a post has no attachment object, which ends
						// the whole load as RESULT_ERROR.
						if (post.getJSONObject("attachment").has("media")) { //$NON-NLS-1$ //$NON-NLS-2$
							// -- get attached media
							final JSONArray media = post.getJSONObject(
									"attachment").getJSONArray("media"); //$NON-NLS-1$ //$NON-NLS-2$
							for (int j = 0; j < media.length(); j++) {
								final JSONObject attached = media
										.getJSONObject(j);
								// optString yields an empty string when type is missing, so
								// untyped media are skipped like non-photos.
								if ("photo".equals(attached.optString("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
									final JSONObject photo = attached
											.getJSONObject("photo"); //$NON-NLS-1$
									// Only the pid is filled in; it is the key ImageCache uses to
									// load the image.
									Photo p = new Photo();
									p.id = photo.getString("pid"); //$NON-NLS-1$

									mPhotos.add(p);
								}
							}
						}
					}
				}
				return RESULT_OK;
			} catch (Exception e) {
				Log.e("Facebook Photos", "Error initializing", e); //$NON-NLS-1$ //$NON-NLS-2$
				mThrowable = e;
				return RESULT_ERROR;
			}
		}
	}

	public class PhotoAdapter extends ArrayAdapter<Photo> {

		public PhotoAdapter() {
			super(getActivity(), android.R.layout.simple_gallery_item,
					mPhotos);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new view is inflated on every call and convertView is ignored, so a thread from an
			// earlier call never writes into a cell now showing another item.
			convertView = mLayoutInflater.inflate(R.layout.albums_item,
					parent, false);
			convertView
					.setTag(new ViewHolder(convertView));

			final ViewHolder viewHolder = (ViewHolder) convertView
					.getTag();
			viewHolder.image.setImageBitmap(null);

			// -- get photo
			final Photo photo = getItem(position);

			// -- load cover
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.image.setVisibility(View.GONE);

			// One thread is started per getView call and none are cancelled.
			new Thread(new Runnable() {
				public void run() {
					// Each cell's thread keeps its own bitmap, so cells loading at once never swap them.
					Bitmap bitmap = null;
					try {
						bitmap = ImageCache.getBitmapByPID(WallFragment.this.getActivity(),photo.id);
					} catch (Exception e) {
						Log.e("Facebook Photos",
								"Error loading cover", e); //$NON-NLS-1$ //$NON-NLS-2$
						// -- use a default bitmap
						bitmap = BitmapFactory.decodeResource(getResources(),
								android.R.drawable.ic_menu_close_clear_cancel);
					} finally {

						// The UI runnable needs a final copy.
						final Bitmap coverBitmap = bitmap;
						// If the fragment has detached, the loaded bitmap is dropped and the cell
						// is left as it is.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									viewHolder.progressBar
											.setVisibility(View.GONE);
									viewHolder.image
											.setImageBitmap(coverBitmap);
									viewHolder.image
											.setVisibility(View.VISIBLE);
								}
							});
						}
					}

				}
			}).start();
			return convertView;
		}

		/**
		 * Holds the image and its loading indicator so the load thread can switch between them.
		 */
		public class ViewHolder {

			public ImageView image;
			public ProgressBar progressBar;

			public ViewHolder(View convertView) {
				image = (ImageView) convertView.findViewById(R.id.image);
				progressBar = (ProgressBar) convertView
						.findViewById(R.id.loading);
			}

		}

	}
}
