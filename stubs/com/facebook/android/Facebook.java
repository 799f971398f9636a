package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * STAND-IN for the Facebook Android SDK's Facebook class. Its requests go to AccountServer, which
 * stands in for the Facebook server: the account lives in the SQLite database that the system
 * property "d33p.facebook.db" names (schema and sample account in stubs/facebook). Sign-in grants
 * a session for the account's own user; with no account configured it reports onError.
 */
public class Facebook {

	public static final String ACCOUNT_DB_PROPERTY = "d33p.facebook.db";
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private DialogListener mAuthDialogListener;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The stand-in server does not check the app id. */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * The answer comes once the calling activity's onCreate has returned, as the real sign-in's
	 * does; authorizeCallback with RESULT_CANCELED before that cancels it.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		mAuthDialogListener = listener;
		// No activity or dialog is started here, unlike the SDK, and activity and permissions are
		// ignored; the answer is a task posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mAuthDialogListener != listener) {
					return;
				}
				mAuthDialogListener = null;
				String token = AccountServer.signIn();
				if (token == null) {
					listener.onError(new DialogError("no Facebook account is configured"));
					return;
				}
				setAccessToken(token);
				// offline_access, which the app asks for, gives a token that never expires.
				setAccessExpires(0);
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", "0");
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE && resultCode == Activity.RESULT_CANCELED
				&& mAuthDialogListener != null) {
			DialogListener listener = mAuthDialogListener;
			mAuthDialogListener = null;
			listener.onCancel();
		}
	}

	/**
	 * Always returns "true" and ignores context. The SDK's logout clears cookies and returns the
	 * server's answer to auth.expireSession.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		AccountServer.signOut(mAccessToken);
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/** The old REST API; the stand-in server knows fql.query. */
	public String request(Bundle parameters) throws MalformedURLException, IOException {
		if (!"fql.query".equals(parameters.getString("method"))) {
			return "{\"error_code\":3,\"error_msg\":\"Unknown method\"}";
		}
		return AccountServer.fql(mAccessToken, parameters.getString("query"));
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws MalformedURLException, IOException {
		return AccountServer.graph(mAccessToken, graphPath, parameters, httpMethod);
	}
}
