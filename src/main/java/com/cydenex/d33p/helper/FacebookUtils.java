/*
 * Builds a Facebook SDK client from the app id resource and the access token and expiry saved in
 * default shared preferences under the two key constants. It also runs FQL through the legacy
 * fql.query REST method. fqlQuery parses the reply as a JSON array, so a reply that is not an
 * array throws, as do request failures.
 */
package com.cydenex.d33p.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.cydenex.d33p.R;

import org.json.JSONArray;

public class FacebookUtils
{
	public static final String[] PERMISSIONS = { "offline_access", "user_photos", "friends_photos", "read_stream", "publish_stream" };
	public static final String PREFS_KEY_ACCESS_TOKEN = "fb_token";
	public static final String PREFS_KEY_EXPIRATION = "fb_exp";

	public static Facebook getFacebook(Context context)
	{
		Facebook fb = new Facebook(context.getString(R.string.fb_appid));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing saved, the expiry is 0 and the token is null.
		fb.setAccessExpires(pref.getLong(PREFS_KEY_EXPIRATION, 0));
		fb.setAccessToken(pref.getString(PREFS_KEY_ACCESS_TOKEN, null));
		Log.d("Facebook Photos", "Facebook: token=" + (fb.getAccessToken() == null ? "null" : "***") + " expires=" + fb.getAccessExpires());

		return fb;
	}

	public static JSONArray fqlQuery(Facebook facebook, String fql) throws Exception
	{
		Log.d("Facebook Photos", "query: " + fql);

		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("format", "json");
		params.putString("query", fql);

		return new JSONArray(facebook.request(params));
	}
}
