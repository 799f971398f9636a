package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends Host {

	@Test
	public void splashOpensMainActivityWithFiveTabsAndTheHelper() throws Exception {
		MainActivity main = launch();
		assertEquals(5, main.getTabWidget().getChildCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof FeaturedFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.helper_frame_wrapper).getVisibility());
		main.getTabHost().setCurrentTab(4);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingsActivity);
	}

	@Test
	public void crossAndBackHideTheHelperThenBackAsksToQuit() throws Exception {
		MainActivity main = launch();
		View helper = main.findViewById(R.id.helper_frame_wrapper);
		main.findViewById(R.id.helper_cross).performClick();
		assertEquals(View.GONE, helper.getVisibility());

		helper.setVisibility(View.VISIBLE);
		back(main);
		assertEquals(View.GONE, helper.getVisibility());

		back(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(quit);
		assertEquals(main.getString(R.string.quit_confirm), shadowOf(quit).getMessage().toString());
		assertFalse(main.isFinishing());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
