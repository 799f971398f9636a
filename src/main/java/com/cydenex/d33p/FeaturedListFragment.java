/*
 * Lists featured albums and opens one when tapped. Each onStart runs FeaturedAsyncTask. Its
 * onPreExecute shows the spinner and clears the list and adapter. doInBackground fetches album
 * data from Facebook through FQL into mAlbumList, and onPostExecute shows either the no-items view
 * or a SocialAlbumAdapter over that list. The adapter shows name, photo count and modification
 * time for each album, and fetches its cover on a separate thread. A tap adds an AlbumFragment on
 * top of this one through the back stack.
 */
package com.cydenex.d33p;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydenex.d33p.data.Album;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.ImageCache;
import com.cydenex.d33p.helper.SocialNetworkHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class FeaturedListFragment extends ListFragment {
	/**
	 * Both views are found in onCreateView and toggled by the task callbacks.
	 */
	private View mLoading;
	private View mNoItems;
	/**
	 * Shared by the worker, the adapter and the click handler; replaced with a new list at the
	 * start of every load.
	 */
	protected List<Album> mAlbumList;
	private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private LayoutInflater mLayoutInflater;
  
    private int facebook = 0;
    private FeaturedAsyncTask mTask;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View v =  mLayoutInflater.inflate(R.layout.albums, container, false);
        mNoItems = v.findViewById(R.id.no_items);
        mLoading = v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // A new task is made on every start, because an AsyncTask instance can execute only once.
        mTask = new FeaturedAsyncTask();
        mTask.execute((Void[]) null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A load still running is dropped; the next onStart loads again, so two loads never share
        // mAlbumList.
        mTask.cancel(false);
    }
    
    private void setSocialCategoryList()
    {
    }
    
    /**
     * Replaces mAlbumList with a new empty list and returns that same list.
     */
    private ArrayList<Album> getListItem()
    {
    	 mAlbumList = new ArrayList<Album>();
    	return (ArrayList<Album>)mAlbumList;
    }
    
    /**
     * Only FACEBOOK adds an album. Any other type leaves the list empty, which onPostExecute shows
     * as "no items".
     */
    protected void setListItem(int socialNetworkType) throws Exception{
    	switch (socialNetworkType){
    		case SocialNetworkHelper.FACEBOOK:
    			Album _album = getAlbumDetailFromFB();
    			mAlbumList.add(_album);
    	        
    			break;
    		default:
    			break;
    	}
    }

    
    /**
     * Reads only the first row of the query result. getString throws when aid or cover_pid is
     * missing, so the exception reaches doInBackground, which returns RESULT_ERROR. The opt
     * getters fall back to defaults instead.
     */
    private Album getAlbumDetailFromFB() throws Exception{
    	Album mAlbum;
    	mAlbum = new Album();
    	JSONArray albumInfoList = FacebookUtils.fqlQuery
				(FacebookUtils.getFacebook(getActivity()), 
				SocialNetworkHelper.getQueryToAlbumId());
    	
    	Log.i("Facebook","get Album:"+albumInfoList.toString());
    	
    	mAlbum.id = albumInfoList.getJSONObject(0).getString("aid");
    	mAlbum.name = albumInfoList.getJSONObject(0).optString("name");
    	// FQL gives seconds, so they are scaled to milliseconds, e.g. 1000 becomes 1000000 ms.
    	mAlbum.modified = new Date(albumInfoList.getJSONObject(0).optLong("modified") * 1000L);
    	mAlbum.size = albumInfoList.getJSONObject(0).optInt("photo_count");
    	mAlbum.coverPID = albumInfoList.getJSONObject(0).getString("cover_pid");
    	Log.i("FACEBOOK","FACEBOOK:"+albumInfoList.toString());
       	
    	return mAlbum;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        ActivityTracker.getTracker(getActivity(), Constants.PAGE_PUBLIC_PHOTOS)
					   .trackEvent(Constants.EVENT_CATAGORY_PUBLIC_PHOTOS, Constants.EVENT_ACTION_VIEW_PHOTO, "",0);
        
        // The position indexes mAlbumList directly, which works because the adapter is backed by
        // that same list.
        Album album = mAlbumList.get(position);        
      
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The album is opened on top, and this fragment is hidden rather than removed, so popping
        // the back stack shows the list again without a reload.
        ft.add(R.id.fragment_container, new AlbumFragment(SocialNetworkHelper.PAGE_ID, album.id));
        ft.addToBackStack(null);
        ft.hide(this);
        ft.commit();
    }
    
    private class FeaturedAsyncTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoading.setVisibility(View.VISIBLE);
            mNoItems.setVisibility(View.GONE);
            // Resetting here, on the UI thread, keeps the old adapter from reading the list while
            // the worker refills it.
            mAlbumList = new ArrayList<Album>();
            setListAdapter(null);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Only the spinner hide is guarded; the result branches below still touch the views
            // found by the last onCreateView.
            if (getView() != null) {
                mLoading.setVisibility(View.GONE);
            }
            // On RESULT_ERROR only the spinner is hidden, and the no-items view stays gone.
            if (result == RESULT_OK) {
                if (mAlbumList.size() == 0) {
                    mNoItems.setVisibility(View.VISIBLE);
                } else {
                    if (getActivity() != null) {
                    	setListAdapter(new SocialAlbumAdapter());
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
        	
        	mAlbumList = new ArrayList<Album>();
            
            try {
            	// Only FACEBOOK is requested, so at most one album ends up in the list.
            	setListItem(SocialNetworkHelper.FACEBOOK);
               
               
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_ERROR;
            }

            return RESULT_OK;
        }
    }

    private class SocialAlbumAdapter extends ArrayAdapter<Album> {
        public SocialAlbumAdapter() {
            // ArrayAdapter keeps the passed list itself, so the adapter shows mAlbumList's current
            // contents.
            super(getActivity(), android.R.layout.simple_gallery_item, mAlbumList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view and ViewHolder are inflated on every call; convertView is not reused.
            final View v = mLayoutInflater.inflate(R.layout.albums_item,parent, false);
            v.setTag(new ViewHolder(v));
            final ViewHolder viewHolder = (ViewHolder) v.getTag();
            viewHolder.image.setImageBitmap(null);

            final Album album = getItem(position);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.image.setVisibility(View.GONE);

            viewHolder.name.setText(album.name + " ("+album.size+")");
            viewHolder.modified.setText(DateFormat.getDateFormat(getActivity()).format(album.modified) + " " + DateFormat.getTimeFormat(getActivity()).format(album.modified));

            // Each getView call starts its own thread for the cover; on failure a system close
            // icon is shown instead.
            new Thread(new Runnable() {
                public void run() {
                    Bitmap coverBitmap = null;
                    try {
                        coverBitmap = ImageCache.getBitmapByPID(getActivity(), album.coverPID);
                    } catch (Exception e) {
                        Log.e("Facebook Photos","Error loading cover", e);
                        coverBitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_close_clear_cancel);
                    } finally {
                        final Bitmap finalCoverBitmap = coverBitmap;
                        // The bitmap is posted to the UI thread only if the fragment is still
                        // attached; otherwise it is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                    viewHolder.image.setVisibility(View.VISIBLE);
                                    viewHolder.image.setImageBitmap(finalCoverBitmap);
                                }
                            });
                        }
                    }
                }
            }).start();

            return v;
        }
        
        
        /**
         * Holds the four child views of one albums_item row, found once when the row is inflated.
         */
        private class ViewHolder{
            public ImageView image;
            public ProgressBar progressBar;
            public TextView name;
            public TextView modified;

            public ViewHolder(View v) {
                image = (ImageView) v.findViewById(R.id.image);
                progressBar = (ProgressBar) v.findViewById(R.id.loading);
                name = (TextView) v.findViewById(R.id.name);
                modified = (TextView) v.findViewById(R.id.modified);
            }
        }
    }
}
