/*
 * App-wide constants: the build flag, the starting credits, the display mode numbers, store pages,
 * the D33P folder, and analytics page names and event labels. NO_MEDIA_PATH is computed once, from
 * the external storage directory at the time the class is first loaded, and it is the same D33P
 * folder that CardFrameActivity writes cards into.
 */
package com.cydenex.d33p.helper;

import android.os.Environment;

public class Constants {

	/** This is the free build: ads show and every conversion spends a credit. */
	public static final boolean isfree = true;

	/** Credits a new install starts with. */
	public static final int FREE_CREDITS = 5;

	/** Display modes returned by Helper.display3dMode. */
	public static final int PARALLAX_BARRIER = 0;
	public static final int RED_CYAN = 1;

	/** Store pages of the full version, for 3D screens and for red-cyan glasses. */
	public static final String PARALLAX_BARRIER_URL = "market://details?id=com.cydenex.d33p.full.s3d";
	public static final String RED_CYAN_URL = "market://details?id=com.cydenex.d33p.full";

	public static final String NO_MEDIA_PATH = Environment.getExternalStorageDirectory() + "/D33P";
	/**
	 * Android's media scanner skips folders that contain a file of this name.
	 */
	public static final String NO_MEDIA = ".nomedia";

	/**
	 * The account ActivityTracker starts its session with.
	 */
	public static final String ANALYTICS_ACCOUNT_ID = "UA-00000000-1";

	/**
	 * Page names for getTracker. The slash paths nest the subpages under their sections.
	 */
	public static final String PAGE_PUBLIC_PHOTOS = "/public_photos";
	public static final String PAGE_NEWS_FEED = "/news_feed";
	public static final String PAGE_ME_AND_FRIENDS = "/me_and_friends";
	public static final String PAGE_ME_AND_FRIENDS_FRIEND = "/me_and_friends/friend";
	public static final String PAGE_PHOTO = "/photo";
	public static final String PAGE_DEVICE = "/device";
	public static final String PAGE_DEVICE_VIEW_IMAGE_BY_DATE = "/device/by_date";
	public static final String PAGE_DEVICE_VIEW_IMAGE_BY_FB_USER = "/device/by_user";
	public static final String PAGE_SETTING = "/setting";
	public static final String PAGE_SETTING_HELP = "/setting/help";

	/**
	 * Event categories for analytics, with the actions listed below. The strings are the labels
	 * that are reported.
	 */
	public static final String EVENT_CATAGORY_PUBLIC_PHOTOS = "Public Photos";
	public static final String EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT = "Convert Left And Right";
	public static final String EVENT_CATAGORY_SHARE = "Share";
	public static final String EVENT_CATAGORY_DEVICE = "Device";
	public static final String EVENT_CATAGORY_FB = "Facebook";
	public static final String EVENT_CATAGORY_AD = "Ad";
	public static final String EVENT_CATAGORY_SETTING = "Setting";

	public static final String EVENT_ACTION_VIEW_PHOTO = "View Photo";
	public static final String EVENT_ACTION_SHARE_FB = "Share Facebook";
	public static final String EVENT_ACTION_SHARE_MAIL = "Share Mail";
	public static final String EVENT_ACTION_TAKE_PHOTO = "Take Photo";
	public static final String EVENT_ACTION_SELECT_FROM_ALBUM = "Select From Album";
	public static final String EVENT_ACTION_FB_CONNECT = "Facebook Connect";
	public static final String EVENT_ACTION_FB_DISCONNECT = "Facebook Disconnect";
	public static final String EVENT_ACTION_AD_GET_FULL_VERSION = "Get Full Version";
	public static final String EVENT_ACTION_SETTING_CLEAR_DATA = "Clear Data";
}
