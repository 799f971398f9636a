/*
 * A Gallery that stores a list or cursor passed to its constructor, along with a GestureDetector.
 * When registered as a touch listener, onTouch hands every event to that detector and returns
 * whether the detector consumed it.
 */
package com.cydenex.d33p.view;

import android.content.Context;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import java.util.List;

public class D33PGallery extends Gallery implements View.OnTouchListener {

	private List 	mList;
	private Cursor	mCursor;
	private GestureDetector mGestureDetector;
	
	public D33PGallery(Context context) {

		super(context);
	}

	public D33PGallery(Context context, List mList, GestureDetector gd) {

		super(context);
		
		this.mList = mList;
		
		mGestureDetector = gd;
	}

	public D33PGallery(Context context, Cursor mCursor, GestureDetector gd) {

		super(context);
		
		this.mCursor = mCursor;
		
		mGestureDetector = gd;
	}
	
	public boolean onTouch(View v, MotionEvent event) {

		return mGestureDetector.onTouchEvent(event);
	}
	
	private void init () {

		setUnselectedAlpha(0);
	}
}
