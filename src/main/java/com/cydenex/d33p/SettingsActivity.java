/*
 * Drives a settings screen that runs inside a parent activity: it shows credit counts, toggles a
 * helper overlay, connects or disconnects Facebook, sells credit packs through in-app billing and
 * clears stored photos. onCreate wires the views, the preference checkbox and the billing service,
 * and onResume refreshes the credit and Facebook labels. Clicks go by view id through
 * onViewClicked. Purchases flow asynchronously: a buy click only requests the product, and credits
 * are added later when the registered BillingObserver gets a PURCHASED state change. onDestroy
 * releases the purchase database and unbinds billing.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.cydenex.d33p.billing.BillingService;
import com.cydenex.d33p.billing.Consts;
import com.cydenex.d33p.billing.PurchaseDatabase;
import com.cydenex.d33p.billing.PurchaseObserver;
import com.cydenex.d33p.billing.ResponseHandler;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.Helper;

import java.io.File;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private LinearLayout creditWrapper;
	private BillingObserver mBillingObserver;
	private BillingService mBillingService;
	/**
	 * Static, so every instance shares one reference; onCreate replaces it and onDestroy closes
	 * whichever database was opened last.
	 */
	public static PurchaseDatabase purchaseDatabase;
	private CheckBox mCheckBox;
	private boolean mInAppPurchaseAvailable=false;
	private FrameLayout mFrameLayout;
	private WebView mWebView;
	private Facebook mFacebook;
	private TextView mCreditsLeft;
	private TextView mFreeCreditsLeft;
	private SharedPreferences prefs;
	/**
	 * Lets anonymous listeners pass the activity as a Context where "this" would be the listener
	 * itself.
	 */
	private SettingsActivity mSettingsActivity ;
	
	/**
	 * Stores the instance before any lifecycle callback, so listeners created later can use
	 * mSettingsActivity.
	 */
	public SettingsActivity(){
		super();
		mSettingsActivity=this;
	}

	/**
	 * Called when activity result obtained
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook instance set by the login click, so a pending authorize
		// flow can finish. Without a login click in this activity there is no such flow.
		if (mFacebook != null) mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Release the PurchaseDatabase.
		if (purchaseDatabase != null) {
			purchaseDatabase.close();
		}

		// Free the memory allocated to the BillingService.
		if (mBillingService != null) {
			mBillingService.unbind();
		}

	}

	/**
	 * Sets up the settings screen, the helper view and the billing service
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// The credit section is only shown when Constants.isfree is set; otherwise it takes no
		// space at all.
		creditWrapper=(LinearLayout)findViewById(R.id.credit_wrapper);
		
		if (Constants.isfree) {
			creditWrapper.setVisibility(View.VISIBLE);
		}else{
			creditWrapper.setVisibility(View.GONE);
		}
		
		Button button = (Button) findViewById(R.id.get_full_version_button);
		
		((TextView) findViewById(R.id.buy_120_label)).setText(getString(R.string.buy_credits,120));
		((TextView) findViewById(R.id.buy_300_label)).setText(getString(R.string.buy_credits,300));
		((TextView) findViewById(R.id.buy_600_label)).setText(getString(R.string.buy_credits,600));
        
		mCreditsLeft=(TextView) findViewById(R.id.credits_left);
		mFreeCreditsLeft = (TextView) findViewById(R.id.free_credits_left);
		// Runs right after both credit views are bound; onResume and the billing callbacks call it
		// again later.
		refreshCredits();
		
		purchaseDatabase = new PurchaseDatabase(this);

		mBillingObserver = new BillingObserver(this, new Handler());
		getLayoutInflater().inflate(R.layout.main, null);
		// The helper overlay lives in the parent activity's layout, not in this one, so this
		// screen must be hosted inside a parent that contains helper_frame_wrapper.
		mFrameLayout = (FrameLayout) getParent().findViewById(R.id.helper_frame_wrapper);
		mWebView = (WebView) mFrameLayout.findViewById(R.id.helper_webview);

		Button showHelper = (Button) findViewById(R.id.show_helper);

		mCheckBox = (CheckBox) findViewById(R.id.disable_helper_checkbox);
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The default is true, so the helper counts as disabled until the user has saved a choice.
		if (prefs.getBoolean("disable_helper", true)) {
			mCheckBox.setChecked(true);

		} else {
			mCheckBox.setChecked(false);

		}

		mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// The id check keeps the listener limited to the helper checkbox; each change is
				// committed at once.
				switch (buttonView.getId()) {

				case R.id.disable_helper_checkbox:
					if (isChecked) {
						prefs.edit().putBoolean("disable_helper", true).commit();
					} else {
						prefs.edit().putBoolean("disable_helper", false).commit();
					}

					break;

				}
			}
		});

		// The observer must be registered before the billing check starts so that
		// onBillingSupported reaches it.
		ResponseHandler.register(mBillingObserver);
		mBillingService = new BillingService();
		// Billing is bound with the parent's context, not this child activity's.
		mBillingService.setContext(getParent());
		mBillingService.checkBillingSupported();

		String ver = null;

		try {
			// If the package lookup fails, ver stays null and the stack trace is only printed.
			ver = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		TextView version_number = (TextView) findViewById(R.id.ver_num);
		// Appends the version name to the label's existing text from the layout.
		version_number.setText(version_number.getText() + ver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on each resume picks up credit or login changes made while the screen was
		// hidden.
		refreshCredits();
		refreshFBButton();
		ActivityTracker.getTracker(this, Constants.PAGE_SETTING).trackPageView(Constants.PAGE_SETTING);
	}

	/**
	 * Invoked when a hardware button is pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns false without calling super, so the default back handling of this activity
			// never runs and the key is reported as unhandled.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Sets the label from the current session state: logout text while a session is valid, login
	 * text otherwise.
	 */
	private void refreshFBButton() {
		Facebook facebook = FacebookUtils.getFacebook(this);
		if (facebook.isSessionValid()) {
			((TextView) findViewById(R.id.facebook_login)).setText(R.string.fb_logout);
		} else {
			((TextView) findViewById(R.id.facebook_login)).setText(R.string.fb_login);
		}
	}

	/**
	 * Dispatches by view id; ids not listed fall through without action.
	 */
	public void onViewClicked(View v) {

		switch (v.getId()) {
		case R.id.facebook_login:
			mFacebook = FacebookUtils.getFacebook(this);
			// Acts as a toggle: a valid session is cleared (stored token and expiry removed, then
			// logout), otherwise an authorize flow starts.
			if (mFacebook.isSessionValid()) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.remove("fb_token").remove("fb_exp").commit();

				try {
					FacebookUtils.getFacebook(this).logout(this);
				} catch (Exception e) {
					Log.e("Facebook Photos", "Error logging out from facebook", e);
				}
				ActivityTracker.getTracker(this,Constants.EVENT_ACTION_FB_DISCONNECT).trackEvent(Constants.EVENT_CATAGORY_FB,Constants.EVENT_ACTION_FB_DISCONNECT,"",0);
			} else {
				// authorize returns at once; the result reaches the listener later through
				// onActivityResult and authorizeCallback.
				mFacebook.authorize(this, FacebookUtils.PERMISSIONS,
						new Facebook.DialogListener() {

							@Override
							public void onFacebookError(FacebookError e) {
								Log.e("Facebook Photos", "Facebook Error", e);
								Toast.makeText(
										SettingsActivity.this,
										getString(R.string.error,
												e.getLocalizedMessage()),
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onError(DialogError e) {
								Log.e("Facebook Photos", "Error", e);
								Toast.makeText(
										SettingsActivity.this,
										getString(R.string.error,
												e.getLocalizedMessage()),
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onComplete(Bundle values) {
								Log.d("Facebook Photos", "onComplete()");
								// Persists token and expiry so the session can be restored from
								// preferences later.
								PreferenceManager
										.getDefaultSharedPreferences(
												SettingsActivity.this)
										.edit()
										// Save Facebook connection information
										.putLong("fb_exp",
												mFacebook.getAccessExpires())
										.putString("fb_token",
												mFacebook.getAccessToken())
										.commit();
								
								// Finishes the parent and starts MainActivity with extra tab 3, so
								// the whole screen is rebuilt with the new login state.
								getParent().finish();
								startActivity(new Intent(getApplicationContext(), MainActivity.class)
					                  .putExtra("tab", 3));
							}

							@Override
							public void onCancel() {
								Log.d("Facebook Photos", "onCancel()");
							}
						});
				ActivityTracker.getTracker(this,Constants.EVENT_ACTION_FB_CONNECT).trackEvent(Constants.EVENT_CATAGORY_FB,Constants.EVENT_ACTION_FB_CONNECT,"",0);
			}
			// Runs right after the click; in the authorize branch the session is not valid yet, so
			// the label still shows login until the restart.
			refreshFBButton();
			break;

		case R.id.get_full_version_button:
			// Builds the dialog's content in code: a long text and a full-width button that opens
			// a web page.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			LinearLayout mLinearLayout=new LinearLayout(this);
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mLinearLayout.setPadding(10, 10, 10, 10);
			TextView mTextView=new TextView(this,null,R.style.Title);
			mTextView.setText(R.string.get_full_version_text_long);
			mTextView.setPadding(0, 10, 0, 10);
			Button mButton=new Button(this,null,R.style.Button);
			mButton.setBackgroundResource(R.drawable.button_background);
			mButton.setText(R.string.get_full_version_button);
			mButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			mButton.setGravity(Gravity.CENTER);
			mButton.setTextSize(20);
			mButton.setTypeface(Typeface.DEFAULT_BOLD);
			mButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String mThreeDScreenUrl;
					ActivityTracker.getTracker(mSettingsActivity,Constants.EVENT_ACTION_AD_GET_FULL_VERSION).trackEvent(Constants.EVENT_CATAGORY_AD,Constants.EVENT_ACTION_AD_GET_FULL_VERSION,"",0);
					// The page depends on the display: one URL for devices with a 3D screen, the
					// other for red-cyan viewing.
					if(Helper.isSupport3DScreen()){
						mThreeDScreenUrl=Constants.PARALLAX_BARRIER_URL;
					}else{
						mThreeDScreenUrl=Constants.RED_CYAN_URL;
					}
					
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
		    		mIntent.setData(Uri.parse(mThreeDScreenUrl));
		    		startActivity(mIntent);
				}
			});
			
			mLinearLayout.addView(mTextView);
			mLinearLayout.addView(mButton);
		
			
			alert.setView(mLinearLayout);

			alert.show();

			return;
		case R.id.buy_120:
			// Only starts the request; credits for 120, 300 or 600 are added in
			// onPurchaseStateChange once the purchase reports PURCHASED.
			mBillingService.requestPurchase(getString(R.string.product_id_credits_120) , null);
			break;

		case R.id.buy_300:
			mBillingService.requestPurchase(getString(R.string.product_id_credits_300), null);
			break;

		case R.id.buy_600:
			mBillingService.requestPurchase(getString(R.string.product_id_credits_600), null);
			break;
		
		case R.id.clear:
			showClearDialog();
			break;
			
		case R.id.show_helper:
			Log.i("","clickiformatio");
			ActivityTracker.getTracker(mSettingsActivity,Constants.PAGE_SETTING_HELP).trackPageView(Constants.PAGE_SETTING_HELP);
			// Loads the bundled help page into the parent's web view and then shows the overlay.
			mWebView.loadUrl("file:///android_asset/html/main.html", null);
			mFrameLayout.setVisibility(View.VISIBLE);
			break;
			
				}
	}
	
	private void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Items are matched by their text against two string resources, so the array entries must
		// equal those strings exactly; any other entry does nothing.
		final String[] items=getResources().getStringArray(R.array.clear_data);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // The 'which' argument contains the index position
		        // of the selected item
		    	
		    	if(items[which].equals(getString(R.string.clear_beautified))){
		    		
		    		showConfirmationDialog(
			    			new Runnable() {
								@Override
								public void run() {
									DatabaseHelper dbHelper = new DatabaseHelper(SettingsActivity.this);
									SQLiteDatabase database = dbHelper.getWritableDatabase();
									// Deletes each beautified file that still exists, then sets
									// filename_beautified to null on every row, because update has
									// no where clause.
									Cursor c = database.query("photo", null,
											"filename_beautified NOT NULL", null, null, null, null);
									while (c.moveToNext()) {
										File file = new File(c.getString(c
												.getColumnIndex("filename_beautified")));
										if (file.exists())
											file.delete();
									}
									c.close();
									ContentValues values = new ContentValues();
									values.put("filename_beautified", (String) null);
									database.update("photo", values, null, null);
									database.close();
								}
					  });
		    	}else if(items[which].equals(getString(R.string.clear_downloaded))){
		    		
		    		showConfirmationDialog(
			    			new Runnable() {
								@Override
								public void run() {
									DatabaseHelper dbHelper =new DatabaseHelper(SettingsActivity.this);
									SQLiteDatabase database = dbHelper.getWritableDatabase();
									// For each row with either file, deletes both files when the
									// name is non-empty and the file exists, then removes all rows
									// from photo.
									Cursor c = database.query("photo", null, 
											"filename NOT NULL OR filename_beautified NOT NULL", null, null, null, null);
									while (c.moveToNext()) {
										String filename = c.getString(c.getColumnIndex("filename"));
										if (filename!=null && !"".equals(filename)) {
											File file = new File(filename);
											if (file.exists())
												file.delete();
										}
										filename=c.getString(c.getColumnIndex("filename_beautified"));
										if (filename!=null && !"".equals(filename)) {
											File file = new File(filename);
											if (file.exists())
												file.delete();
										}
									}
									c.close();
									database.delete("photo", null, null);
									database.close();
								}
					  });
		    	}
		    }
		});
		builder.show();
		
		
	}
	
	/**
	 * Displays a confirmation dialog before deleting the images
	 */
	private void showConfirmationDialog(final Runnable runnable) {
		// Display a confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The runnable runs on the UI thread when the user taps yes; tapping no
						// just closes the dialog.
						runnable.run();
						ActivityTracker.getTracker(mSettingsActivity,Constants.EVENT_ACTION_SETTING_CLEAR_DATA).trackEvent(Constants.EVENT_CATAGORY_SETTING,Constants.EVENT_ACTION_SETTING_CLEAR_DATA,"",0);
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Refreshes the credits count in the UI
	 * 
	 */
	private void refreshCredits() {
		// The null checks let this be called before the credit views are bound.
		if (mCreditsLeft != null) {
		mCreditsLeft.setText(getString(R.string.credits_left,CreditsHelper.getCurrentFlexCredits(this)));
		}
		
		if(mFreeCreditsLeft !=null){
			mFreeCreditsLeft.setText(getString(R.string.free_credits,CreditsHelper.getFreeCredits(this)));
		}
	}

	/**
	 * Billing observer inner class
	 */
	private class BillingObserver extends PurchaseObserver {
		public BillingObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.d("Facebook Photos", "onBillingSupported: " + supported);
			mInAppPurchaseAvailable = supported;
			refreshCredits();
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.d("Facebook Photos", "onPurchaseStateChange: purchaseState="
					+ purchaseState.name());

			PreferenceManager
					.getDefaultSharedPreferences(SettingsActivity.this);

			// Only PURCHASED adds credits. An unknown item id adds nothing, but the success toast
			// is still shown.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				Context myContext=SettingsActivity.this;
				// Purchase is completed, so update the credits.
				if (itemId.equals(getString(R.string.product_id_credits_120))) {
					CreditsHelper.addCredits(myContext,120);
				} else if (itemId.equals(getString(R.string.product_id_credits_300))) {
					CreditsHelper.addCredits(myContext,300);
				} else if (itemId.equals(getString(R.string.product_id_credits_600))) {
					CreditsHelper.addCredits(myContext,600);
				}
				
				Toast.makeText(myContext, "Purchase Successful!", Toast.LENGTH_SHORT).show();
			}
			
			// Refreshes for every purchase state, not only completed ones.
			refreshCredits();
		}

		@Override
		public void onRequestPurchaseResponse(
				BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.d("Facebook Photos", "onRequestPurchaseResponse: responseCode="
					+ responseCode.name());
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			
		}
	}

	   /**
	    * Shows the overlay without loading a page, unlike the show_helper case in onViewClicked.
	    */
	   @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.show_helper:
				mFrameLayout.setVisibility(View.VISIBLE);
				break;

			}
	}
}
