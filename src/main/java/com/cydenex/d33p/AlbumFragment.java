/*
 * Shows the photos of one album in a grid, loading only their pids with an FQL query each time the
 * fragment starts. The owner and aid go in through the arguments, are read in onCreate, and are
 * used by InitTask. InitTask fills mPhotos on a background thread and hands the list to a
 * PhotoAdapter on the UI thread, or shows a toast built from mThrowable. Each grid cell fetches
 * its own thumbnail on a thread of its own. A tap passes the whole list and the tapped position to
 * PhotoFragment.
 */
package com.cydenex.d33p;

import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Shows the photos of one Facebook album in a grid. Tapping a cell opens PhotoFragment on top of
 * the grid.
 */
public class AlbumFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Results that doInBackground hands to onPostExecute.
	 */
	private static final int RESULT_OK = 0, RESULT_ERROR = 1;

	private String mOwner;
	private String mAid;
	private GridView mGridView;
	/**
	 * Replaced on every run of InitTask. The PhotoAdapter wraps this same list object, and
	 * PhotoFragment receives it on a tap.
	 */
	private List<Photo> mPhotos;
	private View mLoading;
	private LayoutInflater mLayoutInflater;
	/**
	 * Set only when doInBackground fails, and read only on the error branch of onPostExecute, so
	 * the toast always has an exception to describe.
	 */
	private Throwable mThrowable;

	/** The one that a recreation uses; the owner and the album come back from the arguments. */
	public AlbumFragment() {
	}

	/**
	 * Values go into the arguments, not into fields, so that a fragment rebuilt through the empty
	 * constructor gets them back in onCreate.
	 */
	public AlbumFragment(String owner, String aid) {
		Bundle arguments = new Bundle();
		arguments.putString("owner", owner);
		arguments.putString("aid", aid);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOwner = getArguments().getString("owner");
		mAid = getArguments().getString("aid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		final View v = inflater.inflate(R.layout.album, container, false);
		mGridView = (GridView) v.findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		mLoading = v.findViewById(R.id.loading);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs at every start, so every start queries the album again and rebuilds the
		// grid.
		new InitTask().execute((String[]) null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new PhotoFragment(mPhotos, position, true));
		transaction.addToBackStack(null);
		// Hiding instead of replacing keeps this fragment and its grid alive under the photo.
		// Together with addToBackStack, Back removes the photo and shows the same grid again.
		transaction.hide(this);
		transaction.commit();
	}

	public class InitTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading.setVisibility(View.VISIBLE);
			// Empties the grid while the spinner shows, so the previous adapter's cells are not
			// shown while the list is rebuilt.
			mGridView.setAdapter(null);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mLoading.setVisibility(View.GONE);
			// The fragment may have been detached while the query ran. getString and Toast both
			// need an activity, so nothing more is done then.
			if (getActivity() == null) {
				return;
			}
			if (result.intValue() == RESULT_OK) {
				mGridView.setAdapter(new PhotoAdapter());
			} else {
				Toast.makeText(getActivity(), getString(R.string.error, mThrowable.getLocalizedMessage()),
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Only the pid of each photo is read; PhotoFragment looks up the rest. Quotes and
		 * backslashes are stripped so the ids cannot break out of the FQL strings.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// A fresh list on each run. If the query fails partway, this list may hold some
			// photos, but no adapter is set over it.
			mPhotos = new ArrayList<Photo>();
			try {
				String aid = mAid.replace("\\", "").replace("\"", "");
				String owner = mOwner.replace("\\", "").replace("\"", "");
				JSONArray photos = FacebookUtils.fqlQuery(FacebookUtils.getFacebook(getActivity()),
						"SELECT pid FROM photo WHERE aid=\"" + aid + "\" AND owner=\"" + owner + "\"");
				for (int i = 0; i < photos.length(); i++) {
					Photo p = new Photo();
					// getString throws when a row has no pid, and that fails the whole load
					// instead of skipping the row.
					p.id = photos.getJSONObject(i).getString("pid");
					mPhotos.add(p);
				}
				return RESULT_OK;
			} catch (Exception e) {
				Log.e("Facebook Photos", "Error loading album", e);
				mThrowable = e;
				return RESULT_ERROR;
			}
		}
	}

	public class PhotoAdapter extends ArrayAdapter<Photo> {

		public PhotoAdapter() {
			// getView below builds its own cells, so the layout passed here is never inflated.
			super(getActivity(), android.R.layout.simple_gallery_item, mPhotos);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell every time, so a late thumbnail cannot land on a cell reused for another photo.
			final ImageView image = (ImageView) mLayoutInflater.inflate(R.layout.album_item, parent, false);
			final Photo photo = getItem(position);
			new Thread(new Runnable() {
				public void run() {
					// The bitmap is fetched on this thread. It is then applied through
					// runOnUiThread, because views may only be touched on the UI thread.
					final Bitmap bitmap = ImageCache.getBitmapByPID(getActivity(), photo.id);
					// By the time the bitmap arrives the fragment may be detached, and then the
					// bitmap is dropped.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								image.setImageBitmap(bitmap);
							}
						});
					}
				}
			}).start();
			return image;
		}
	}
}
