package com.cydenex.d33p;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

/** 
 * Hosts the fragment that displays device local images.
 */
public class DeviceActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_fragment);

        //Manageing fragments requires a FragmentManager
        FragmentManager fm = getSupportFragmentManager();

        //Use a FragmentTransaction to add Fragments to the screen
        FragmentTransaction ft = fm.beginTransaction();

        //Create the first Fragment
        Fragment myFrag = new DeviceFragment();
        //Add it the to layout
        ft.add(R.id.fragment_container, myFrag);

        //Commit the FragmentTransaction
        ft.commit();

    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			FragmentManager fm = getSupportFragmentManager();
			// With nothing on the back stack, back is reported unhandled and the superclass
			// handling is skipped.
			if (fm.getBackStackEntryCount() == 0) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
