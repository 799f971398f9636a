/*
 * Displays the tutorial layout and nothing else; all content comes from R.layout.tutorial.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ViewFlipper;

public class TutorialActivity extends Activity {
	private ViewFlipper vf=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
	}

	
}
