/*
 * An activity that hosts FriendListFragment in R.id.fragment_container and records a page view
 * each time it resumes. If the Facebook session is no longer valid on resume, it puts a fresh
 * friend list back into the container. A back key press with no fragments on the back stack is
 * left unhandled.
 */
package com.cydenex.d33p;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.FacebookUtils;

public class FriendsFragment extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A recreated activity gets its list fragment back from the saved state.
        if (savedInstanceState == null) ft.add(R.id.fragment_container, new FriendListFragment());
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getTracker(this, Constants.PAGE_ME_AND_FRIENDS)
                .trackPageView(Constants.PAGE_ME_AND_FRIENDS);

        if( !FacebookUtils.getFacebook(this).isSessionValid() ) {
            // Go back to FriendListFragment after expired
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // replace drops whatever fragment is showing, such as an albums page; the new list
            // loads again in its own onStart.
            ft.replace(R.id.fragment_container, new FriendListFragment());
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With nothing on the back stack, this returns false without calling the superclass, so
        // the activity does not act on the back key and the event is reported as unhandled.
        // Otherwise the key goes to the superclass's normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
