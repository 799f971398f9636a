/*
 * Hosts the app's five tabs (featured, me, friends, device and settings), each backed by its own
 * activity, with a help page in a web view laid over them. On create it hides the banner ad unless
 * the free flag is set and starts Facebook authorization when the stored session is not valid. It
 * then builds and styles the tabs. A successful login saves the token and its expiry to default
 * preferences and restarts the activity with the helper re-enabled. The back key first pops
 * fragment back stacks, then walks back through the help page's history, then closes the helper,
 * and finally asks before quitting.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.FacebookUtils;

/**
 * The Class MainActivity.
 */
public class MainActivity extends TabActivity implements Facebook.DialogListener {

	/** The m web view. */
	private WebView mWebView;

	/** The m Facebook. */
	private Facebook mFacebook;

	/** The prefs. */
	SharedPreferences prefs;

	/** The helper. */
	private FrameLayout helper;

	/** The ad. */
	private AdView ad;

	/**
	 * Forwards every activity result to the Facebook object so a pending authorize call can
	 * complete, then makes the helper overlay visible again.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Facebook Photos", "onActivityResult");
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		helper.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ad = (AdView) findViewById(R.id.main_ad);
		// The ad view stays in the layout but is hidden when Constants.isfree is false, while
		// setupTabs still calls loadAd on each tab change.
		if(!Constants.isfree){
			ad.setVisibility(View.GONE);
		}

		mFacebook = FacebookUtils.getFacebook(this);

		// Authorization starts only when no valid session is held, and either way the tabs are
		// built right after without waiting for the login result.
		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(MainActivity.this, FacebookUtils.PERMISSIONS,
					new Facebook.DialogListener() {
						@Override
						public void onFacebookError(final FacebookError e) {
							Log.e("Facebook Photos", "Facebook Error", e);
							Toast.makeText(
									MainActivity.this,
									getString(R.string.error,
											e.getLocalizedMessage()), Toast.LENGTH_LONG)
									.show();
						}

						@Override
						public void onError(final DialogError e) {
							Log.e("Facebook Photos", "Error", e);
							Toast.makeText(
									MainActivity.this,
									getString(R.string.error,
											e.getLocalizedMessage()), Toast.LENGTH_LONG)
									.show();
						}

						@Override
						public void onComplete(final Bundle values) {
							Log.d("Facebook Photos", "onComplete()");
							// Saves the new token and its expiry under fb_token and fb_exp in
							// default preferences, then finishes and restarts this activity so its
							// tabs are built again with the new session.
							PreferenceManager.getDefaultSharedPreferences(
									MainActivity.this)
									.edit()
									.putLong("fb_exp",
											mFacebook.getAccessExpires())
									.putString("fb_token",
											mFacebook.getAccessToken())
									.commit();
							finish();
							startActivity(new Intent(
									getApplicationContext(), MainActivity.class));
							// Resetting disable_helper to false means setupTabs will not hide the
							// helper on later starts; prefs was assigned in setupTabs during
							// onCreate.
							prefs.edit().putBoolean("disable_helper", false).commit();
						}

						@Override
						public void onCancel() {
							Log.d("Facebook Photos", "onCancel()");
							// Index 3 is the device tab, counting the order in which setupTabs
							// adds them: featured 0, me 1, friends 2, device 3, settings 4.
							getTabHost().setCurrentTab(3);
						}
					});
		}

		setupTabs();

	}

	/**
	 * Setup tabs.
	 */
	private void setupTabs() {

		// Requests a fresh ad every time the user switches tabs, whether or not the ad view is
		// visible.
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(final String tabId) {

				ad.loadAd(new AdRequest());

			}
		});

		// featured
		TabHost.TabSpec spec = getTabHost().newTabSpec("featured");
		// Each tab gets its content from a separate activity started through an Intent, and the
		// featured tab reuses the me icon.
		spec.setIndicator(getString(R.string.feature), getResources().getDrawable(R.drawable.me));
		Intent intent = new Intent(this, FeaturedFragment.class);
		spec.setContent(intent);

		getTabHost().addTab(spec);

		// me
		spec = getTabHost().newTabSpec("me");
		spec.setIndicator(getString(R.string.me), getResources().getDrawable(R.drawable.me));
		intent = new Intent(this, MeFragment.class);
		spec.setContent(intent);

		getTabHost().addTab(spec);

		// Friends
		spec = getTabHost().newTabSpec("friends");
		spec.setIndicator(getString(R.string.friends), getResources().getDrawable(R.drawable.friends));
		intent = new Intent(this, FriendsFragment.class);
		spec.setContent(intent);

		getTabHost().addTab(spec);

		// Device
		spec = getTabHost().newTabSpec("device");
		spec.setIndicator(getString(R.string.device), getResources().getDrawable(R.drawable.device));
		intent = new Intent(this, DeviceActivity.class);
		spec.setContent(intent);

		getTabHost().addTab(spec);

		// Settings
		spec = getTabHost().newTabSpec("settings");
		spec.setIndicator(getString(R.string.settings), getResources().getDrawable(R.drawable.settings));
		intent = new Intent(this, SettingsActivity.class);
		spec.setContent(intent);

		getTabHost().addTab(spec);

		// Styles every tab indicator with the tab background, a bold white centered 10sp title
		// that may wrap, and a height of 90dp, which is 180 pixels on a screen of density 2.0.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_background);
			((TextView)getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextSize(10);
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getTabWidget().getChildAt(i).getLayoutParams(); 
			params.gravity = Gravity.CENTER;
			params.width = LinearLayout.LayoutParams.FILL_PARENT;
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
			getTabWidget().getChildAt(i).setLayoutParams(params);
			TextView title = (TextView) getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(Color.WHITE);
			title.setSingleLine(false);
			title.setGravity(Gravity.CENTER);
			title.setPadding(5, 5, 5, 5);
			// The cast to RelativeLayout parameters requires the indicator's title to sit in a
			// RelativeLayout; the rule pins the title to the indicator's bottom edge.
			final RelativeLayout.LayoutParams tl = (RelativeLayout.LayoutParams) title.getLayoutParams();
			tl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			title.setLayoutParams(tl);
		}

		// Opens the tab whose index is in the launch intent's tab extra, or the featured tab
		// (index 0) when the extra is absent.
		getTabHost().setCurrentTab(getIntent().getIntExtra("tab", 0));

		helper = (FrameLayout) findViewById(R.id.helper_frame_wrapper);
		helper.setBackgroundColor(Color.TRANSPARENT);
		mWebView = (WebView) findViewById(R.id.helper_webview);
		// The help page is the bundled asset main.html, run with JavaScript enabled, zoom disabled
		// and the narrow-column layout.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		final WebSettings webSettings=mWebView.getSettings();
		mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		mWebView.getSettings().setSupportZoom(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Orientation stays locked to portrait while the helper is shown. It is unlocked when the
		// helper starts hidden, or when the back key or its cross closes it.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.loadUrl("file:///android_asset/html/main.html", null);
		mWebView.getSettings().setSupportZoom(false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Once disable_helper is true, the helper stays hidden at start and the portrait lock set
		// above is lifted at once.
		if(prefs.getBoolean("disable_helper", false)){
			helper.setVisibility(View.GONE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		// An empty click listener makes the overlay clickable, so taps on it are consumed instead
		// of reaching the tabs underneath.
		helper.setOnClickListener(new View.OnClickListener() {
			//do nothing
			@Override
			public void onClick(final View view) {}
		});

		final ImageView cross = (ImageView) findViewById(R.id.helper_cross);
		// The cross hides the helper only for this run of the activity, because it does not write
		// disable_helper.
		cross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				helper.setVisibility(View.GONE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		});


	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key is always consumed here by returning true, so the tab host never handles
		// it; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Activity curActivity = getLocalActivityManager().getCurrentActivity();

			// When the current tab is a FragmentActivity with fragments on its back stack, the key
			// is forwarded so that a fragment is popped first.
			if(curActivity instanceof FragmentActivity){
				//Fragment
				final FragmentActivity fragAct = (FragmentActivity) getLocalActivityManager().getCurrentActivity();
				final android.support.v4.app.FragmentManager fragManager = fragAct.getSupportFragmentManager();
				if(fragManager.getBackStackEntryCount() == 0){
					// Otherwise the helper comes first: its web history is walked back page by
					// page, and only when none is left is it hidden and rotation unlocked.
					if(helper.isShown()){
						if(mWebView.canGoBack()){
							mWebView.goBack();
						}else{
							helper.setVisibility(View.GONE);
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						}
					}else{
						showQuitDialog();
					}
				}else{
					fragAct.onKeyDown(keyCode, event);
				}
			}else{
				// Tabs that do not host fragments get the same helper-then-quit handling, without
				// the back stack check.
				if(helper.isShown()){
					if(mWebView.canGoBack()){
						mWebView.goBack();
					}else{
						helper.setVisibility(View.GONE);
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					}
				}else{
					showQuitDialog();
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Quit dialog.
	 */
	private void showQuitDialog() {
		// Yes finishes this activity, while No has no listener and only dismisses the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.quit_confirm);
		builder.setPositiveButton(R.string.yes,	new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * These interface callbacks are empty, because the authorize call in onCreate reports to its
	 * own anonymous listener.
	 */
	@Override
	public void onComplete(final Bundle values) {}

	@Override
	public void onCancel() {}

	@Override
	public void onError(final DialogError e) {}

	@Override
	public void onFacebookError(final FacebookError e) {}

}
