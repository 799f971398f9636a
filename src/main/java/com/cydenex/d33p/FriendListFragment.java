/*
 * Shows the signed-in Facebook user followed by their friends, and opens a user's albums when a
 * row is tapped. onStart makes an empty list and adapter, then runs InitThread. Its onPreExecute
 * clears the list, shows the spinner and removes the adapter. doInBackground runs two FQL queries
 * into mUsers, sorting the friends by last name and then putting the user first. onPostExecute
 * hides the spinner and installs a new FriendAdapter over that list. Each row fetches its avatar
 * on its own thread and posts it back to the UI thread; mLayoutInflater must be set in
 * onCreateView before any row is built.
 */
package com.cydenex.d33p;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydenex.d33p.data.UserInfo;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.ImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListFragment extends ListFragment {
    /**
     * Rows in display order; after a load, index 0 is the signed-in user and the rest are friends
     * sorted by last name. Both the adapter and onListItemClick index into it.
     */
    private List<UserInfo> mUsers;
    /**
     * Captured in onCreateView and used by every getView call, so rows can only be built once the
     * fragment's view exists.
     */
    private LayoutInflater mLayoutInflater;

    private FriendAdapter mListAdapter;

    /**
     * Progress view from the friendlist layout, shown while InitThread runs.
     */
    private View mLoading;

    /**
     * ArrayAdapter keeps the list reference it is given, so an adapter only sees the list mUsers
     * pointed to when it was constructed; a reassigned mUsers needs a new adapter.
     */
    private class FriendAdapter extends ArrayAdapter<UserInfo> {
        public FriendAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_1, mUsers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserInfo userInfo = getItem(position);

            // Each call inflates a fresh friends_item row, so the ViewHolder is always built for
            // this row and the tag only carries it.
            View v = mLayoutInflater.inflate(R.layout.friends_item, parent, false);
            v.setTag(new ViewHolder(v));

            final ViewHolder viewHolder = (ViewHolder) v.getTag();

            // Clear the image-view
            viewHolder.image.setImageBitmap(null);

            viewHolder.firstName.setText(userInfo.firstName);
            viewHolder.lastName.setText(userInfo.lastName);
            // The spinner stays visible until the avatar thread posts back; then the image takes
            // its place.
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);

            // One background thread per row fetch. getActivity is checked before and after the
            // fetch because the fragment can detach while ImageCache works; a null activity leaves
            // the spinner showing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if( getActivity() == null ) { return; }
                    final Bitmap bitmap = ImageCache.getBitmapByURL(getActivity(), userInfo.avatarURL);
                    if( getActivity() == null ) { return; }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.image.setImageBitmap(bitmap);
                            viewHolder.image.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            // A null bitmap means no avatar could be fetched, so a stock close
                            // icon fills the slot instead.
                            if( bitmap == null ) {
                                viewHolder.image.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                            }
                        }
                    });
                }
            }).start();


            return v;
        }

        private class ViewHolder {
            public TextView lastName;
            public TextView firstName;
            public ImageView image;
            public ProgressBar progressBar;

            public ViewHolder(View v) {
                firstName = (TextView)v.findViewById(R.id.first_name);
                lastName = (TextView)v.findViewById(R.id.last_name);
                image = (ImageView)v.findViewById(R.id.image);
                progressBar = (ProgressBar)v.findViewById(R.id.loading);
            }
        }
    }

    /**
     * Loads the list off the UI thread; the Integer result is 0 on success and 1 after any
     * exception.
     */
    private class InitThread extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mUsers.clear();
            mLoading.setVisibility(View.VISIBLE);
            // Removing the adapter empties the list while the loading view shows.
            FriendListFragment.this.setListAdapter(null);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mLoading.setVisibility(View.GONE);

            if( getActivity() != null ) {
                // A fresh adapter picks up the list doInBackground built; if the fragment has left
                // its activity, nothing is installed.
                FriendListFragment.this.setListAdapter(new FriendAdapter());
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Assigns a new list instead of filling the old one, so the adapter made in onStart
            // never sees these rows.
            mUsers = new ArrayList<UserInfo>();
            try {
                JSONArray jsonArray = FacebookUtils.fqlQuery(FacebookUtils.getFacebook(getActivity()),
                        "SELECT uid, first_name, last_name, name, pic_square " +
                        "FROM user " +
                        "WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())");

                for( int i = 0; i < jsonArray.length(); i++ ) {
                    JSONObject friend = jsonArray.getJSONObject(i);
                    final UserInfo friendInfo = new UserInfo();
                    // getString throws when uid is missing, which aborts the whole load. The
                    // optString names fall back to the empty string, which keeps nulls out of the
                    // sort below.
                    friendInfo.facebookID = friend.getString("uid");
                    friendInfo.firstName = friend.optString("first_name");
                    friendInfo.lastName = friend.optString("last_name");
                    friendInfo.avatarURL = friend.optString("pic_square");
                    mUsers.add(friendInfo);
                }

                // Sort
                Collections.sort(mUsers, new Comparator<UserInfo>() {
                    @Override
                    public int compare(UserInfo object1, UserInfo object2) {
                        // compareTo is case-sensitive: a last name "de Vries" sorts after "Zane"
                        // because lowercase letters come after uppercase ones.
                        return object1.lastName.compareTo(object2.lastName);
                    }
                });

                // The signed-in user is looked up separately and inserted at index 0 after
                // sorting, so they stay first whatever their name.
                if( getActivity() != null ) {
                    JSONObject friend = FacebookUtils.fqlQuery(FacebookUtils.getFacebook(getActivity()),
                            "SELECT uid, first_name, last_name, name, pic_square " +
                            "FROM user " +
                            "WHERE uid = me()").getJSONObject(0);
                    UserInfo me = new UserInfo();
                    me.facebookID = friend.getString("uid");
                    me.avatarURL = friend.optString("pic_square");
                    me.firstName = friend.optString("first_name");
                    me.lastName = friend.optString("last_name");
                    mUsers.add(0, me);
                }

                return 0;
            } catch (Exception e) {
                Log.e("Facebook Photos", "Error loading wall posts", e);
                return 1;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment starts again, so each return rebuilds the list and
        // queries again.
        mUsers = new ArrayList<UserInfo>();
        mListAdapter = new FriendAdapter();
        this.setListAdapter(mListAdapter);

        final InitThread initThread = new InitThread();
        initThread.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.getTracker(getActivity(), Constants.PAGE_ME_AND_FRIENDS_FRIEND)
                .trackPageView(Constants.PAGE_ME_AND_FRIENDS_FRIEND);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View v = mLayoutInflater.inflate(R.layout.friendlist, container, false);

        mLoading = v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // position matches an index in mUsers, so row 0 opens the user's own albums. This fragment
        // is hidden rather than removed, and the back-stack entry lets the transaction be
        // reversed.
        fragmentTransaction.add(R.id.fragment_container, new AlbumsFragment(mUsers.get(position).facebookID));
        fragmentTransaction.hide(this);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
