package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad SDK's banner view. It fetches no ads: it shows the word "Advertisement"
 * on its layout background and logs each ad request.
 */
public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("Advertisement");
		label.setTextColor(Color.DKGRAY);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * Only logs, unlike the ad SDK's loadAd, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
		Log.d("AdView", "ad requested");
	}
}
