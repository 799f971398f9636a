/*
 * Drives the signed-in app through its helper screen and then all five tabs in order, saving one
 * screenshot per screen.
 */
package com.cydenex.d33p;

import org.junit.Test;

/**
 * The start: the app runs in Robolectric as a phone would, signed in to the sample Facebook
 * account, and each screen is written as a PNG under target/screens. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
public class AppStart extends Host {

	@Test
	public void start() throws Exception {
		seedAccount();
		MainActivity main = launch();
		settle();
		screenshot(main, "0-helper");
		main.findViewById(R.id.helper_cross).performClick();
		String[] tabs = { "featured", "me", "friends", "device", "settings" };
		for (int i = 0; i < tabs.length; i++) {
			tab(main, i);
			settle();
			// Each shot is numbered by its step, from 1-featured to 5-settings, so the files sort
			// in visiting order after 0-helper.
			screenshot(main, (i + 1) + "-" + tabs[i]);
		}
	}
}
