/*
 * Hosts the featured album list in a support-library activity. onCreate adds a
 * FeaturedListFragment to fragment_container on first creation. onResume records a page view, and
 * when the Facebook session is not valid it replaces whatever the container shows with a fresh
 * list fragment, dropping any album view opened from it.
 */
package com.cydenex.d33p;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.FacebookUtils;

public class FeaturedFragment extends FragmentActivity {
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.tab_fragment);

	        FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        // A recreated activity gets its list fragment back from the saved state.
	        if (savedInstanceState == null) ft.add(R.id.fragment_container, new FeaturedListFragment());
	        ft.commit();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        ActivityTracker.getTracker(this, Constants.PAGE_PUBLIC_PHOTOS).trackPageView(Constants.PAGE_PUBLIC_PHOTOS);
	        if (!FacebookUtils.getFacebook(this).isSessionValid()) {
	        	 FragmentManager fm = getSupportFragmentManager();
	 	        FragmentTransaction ft = fm.beginTransaction();
		        ft.replace(R.id.fragment_container, new FeaturedListFragment());
		        ft.commit();
	        } 	    	
	        
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // With nothing on the fragment back stack, returning false leaves the back key
	        // unhandled here instead of running the default back handling; otherwise super pops
	        // the back stack.
	        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
	            return false;
	        }
	        return super.onKeyDown(keyCode, event);        
	    }
}
