/*
 * Hosts a WallFragment in the tab's fragment container and records a news-feed page view each time
 * it resumes. If no valid Facebook session exists on resume, it swaps in a fresh WallFragment.
 * When its fragment back stack is empty, it leaves the back key unhandled.
 */
package com.cydenex.d33p;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.facebook.android.Facebook;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.FacebookUtils;

/**
 * The Class MeFragment.
 */
public class MeFragment extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_fragment);

		final android.support.v4.app.FragmentManager fragManager = this.getSupportFragmentManager();
		final FragmentTransaction ft = fragManager.beginTransaction();
		final WallFragment fragment = new WallFragment();
		// A recreated activity gets its WallFragment back from the saved state.
		if (savedInstanceState == null) ft.add(R.id.fragment_container, fragment);
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.getTracker(this,Constants.PAGE_NEWS_FEED).trackPageView(Constants.PAGE_NEWS_FEED);
		// The session is checked on every resume, so returning to this tab after a logout rebuilds
		// the wall from a new fragment.
		Facebook facebook=FacebookUtils.getFacebook(this);
		if(!facebook.isSessionValid()){
			final android.support.v4.app.FragmentManager fragManager = getSupportFragmentManager();
			final FragmentTransaction ft = fragManager.beginTransaction();
			final WallFragment fragment = new WallFragment();
			// replace drops whatever fragment is in the container, including one restored from
			// saved state.
			ft.replace(R.id.fragment_container, fragment);
			ft.commit();
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			final android.support.v4.app.FragmentManager fragManager = getSupportFragmentManager();
			// Returning false with an empty back stack skips the superclass's back handling, so
			// the key is reported as unhandled.
			if(fragManager.getBackStackEntryCount() == 0){
				return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
			
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
