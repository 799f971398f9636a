/*
 * Lists every album of one Facebook user by filling the inherited mAlbumList from an FQL query in
 * setListItem. A row is built for each album with its aid, name, modification time, photo count
 * and cover pid. Tapping a row opens AlbumFragment for that album, with this fragment hidden
 * beneath it on the back stack.
 */
package com.cydenex.d33p;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.cydenex.d33p.data.Album;
import com.cydenex.d33p.helper.FacebookUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one Facebook user's albums, like the featured list does the page's album. Tapping an
 * album opens its photos on top of this list.
 */
public class AlbumsFragment extends FeaturedListFragment {
	private String mUid;

	/** The one that a recreation uses; the user comes back from the arguments. */
	public AlbumsFragment() {
	}

	public AlbumsFragment(String uid) {
		Bundle arguments = new Bundle();
		arguments.putString("uid", uid);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The uid comes from the arguments, so it survives a recreation through the empty
		// constructor.
		mUid = getArguments().getString("uid");
	}

	/**
	 * Every album of the user. Quotes and backslashes are stripped so the id cannot break out of
	 * the FQL string.
	 */
	@Override
	protected void setListItem(int SocialNetWorkType) throws Exception {
		String uid = mUid.replace("\\", "").replace("\"", "");
		JSONArray albums = FacebookUtils.fqlQuery(FacebookUtils.getFacebook(getActivity()),
				"SELECT aid,name,modified,cover_pid,photo_count FROM album WHERE owner=\"" + uid + "\"");
		for (int i = 0; i < albums.length(); i++) {
			JSONObject albumInfo = albums.getJSONObject(i);
			Album album = new Album();
			// aid uses getString, which throws when the field is missing, and the exception leaves
			// setListItem. The other fields use opt reads, which fall back to empty or zero.
			album.id = albumInfo.getString("aid");
			album.name = albumInfo.optString("name");
			// modified is in seconds and Date wants milliseconds. For example, 1500 becomes
			// Date(1500000). A missing field gives Date(0).
			album.modified = new Date(albumInfo.optLong("modified") * 1000L);
			album.size = albumInfo.optInt("photo_count");
			album.coverPID = albumInfo.optString("cover_pid");
			mAlbumList.add(album);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The list's own uid goes along as the owner, so AlbumFragment queries that user's copy of
		// the album.
		ft.add(R.id.fragment_container, new AlbumFragment(mUid, mAlbumList.get(position).id));
		ft.addToBackStack(null);
		ft.hide(this);
		ft.commit();
	}
}
