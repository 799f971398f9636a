/*
 * Builds in code a translucent black panel that sits at the bottom of the view: author and album
 * text on the left, with a share icon above a row holding a download button and an e-card button
 * on the right. The host fills the text through setters and attaches one click listener to both
 * buttons. enableShare arms the share icon for a given photo. A tap then renders a red-cyan
 * anaglyph of that photo on a worker thread and writes it as a JPEG. Back on the UI thread it
 * offers Facebook or mail sharing, or shows an error toast.
 */
package com.cydenex.d33p.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cydenex.d33p.BitmapUtils;
import com.cydenex.d33p.DIP;
import com.cydenex.d33p.R;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class D33PPhotoDetailView extends LinearLayout {

	private TextView _author;
	private TextView _album;
    private TextView _createTime;
	private ProgressDialog pd;
	private Photo _Photo;
	private Button download, card;
	private ImageButton share;
	private LinearLayout buttonWrapper;
	private LinearLayout downloadWrapper;
	private LinearLayout cardWrapper;
	private LinearLayout captionLinearLayout;
	private LinearLayout textWrapper;
	private TextView caption;
	private FrameLayout frame;
    private TranslateAnimation _Animation;
    private int ANIMATION_DURATION = 1000;
	private int width, height;
	
	public D33PPhotoDetailView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		// Bottom gravity pushes the single child wrapper to the lower edge of whatever height this
		// layout is given.
		this.setGravity(Gravity.BOTTOM);
        
        // Setup layout wrapper
        LinearLayout LayoutWrapper = new LinearLayout(getContext());
    	// A LinearLayout is horizontal by default, so the text column and the button column added
    	// later sit side by side.
    	LayoutWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	
    	LinearLayout lin = new LinearLayout(getContext());
    	lin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	// The two gravity flags use separate bits, so adding them gives the same value as OR-ing
    	// them.
    	lin.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);
    	lin.setOrientation(LinearLayout.VERTICAL);
    	
    	LayoutWrapper.setBackgroundColor(Color.BLACK); 
    	// Alpha is on a 0 to 255 scale, so 100 makes the black background about 39 percent opaque
    	// and the photo behind shows through.
    	LayoutWrapper.getBackground().setAlpha(100);
    	
    	// Setup text layout
        textWrapper = new LinearLayout(getContext());
		textWrapper.setOrientation(VERTICAL);
		textWrapper.setGravity(Gravity.CENTER_VERTICAL);
		// Sizes and paddings in this constructor are raw pixels, not density-independent units.
		// The 200 here matches the max width set on the author and album text.
		textWrapper.setLayoutParams(new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.FILL_PARENT));
		textWrapper.setPadding(10, 0, 30, 0);
        
        // Setup Author text
        _author = new TextView(getContext());
    	_author.setText("AUTHOR");
    	_author.setPadding(0, 10, 0, 10);
    	_author.setMaxWidth(200);
    	
    	// Setup Album text
        _album = new TextView(getContext());
    	_album.setText("ALBUM");
    	_album.setPadding(0, 10, 0, 0);
    	_album.setMaxWidth(200);
    	
    	// Setup Create time text
        _createTime = new TextView(getContext());
    	_createTime.setText("");
    	_createTime.setGravity(Gravity.RIGHT);
    	_createTime.setPadding(0, 10, 0, 10);
    	
    	card = new Button(getContext(), null, R.style.Button);
        card.setLayoutParams(new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT));
        card.setText(R.string.button_ecard);
        card.setBackgroundResource(R.drawable.button_background);
        card.setTextSize(16);
        card.setTypeface(Typeface.DEFAULT_BOLD);
        card.setGravity(Gravity.CENTER);
        // The id lets the single listener passed to setButtonOnClickListener tell this button from
        // the download button through getId().
        card.setId(R.id.button_ecard);
    	
        textWrapper.addView(_author);
		textWrapper.addView(_album);
		
        buttonWrapper = new LinearLayout(getContext());
        buttonWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonWrapper.setGravity(Gravity.RIGHT);
        // This padding is replaced once both buttons are added, and the 10 pixels then move from
        // the top edge to the bottom edge.
        buttonWrapper.setPadding(0, 10, 0, 0);
        
		download = new Button(getContext(), null, R.style.Button);
        // Setup button
        download.setLayoutParams(new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT));
        download.setText(R.string.download_and_beautify);
        download.setBackgroundResource(R.drawable.button_background);
        download.setTextSize(16);
        download.setTypeface(Typeface.DEFAULT_BOLD);
        download.setGravity(Gravity.CENTER);
        download.setId(R.id.download);
    	
    	captionLinearLayout = new LinearLayout(getContext());
    	captionLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100));
    	captionLinearLayout.setBackgroundColor(Color.BLACK);
    	
    	caption = new TextView(getContext());
    	
    	//-----------------------------------------------------------------
        // Setup share button's Layout
    	LinearLayout shareWrapper = new LinearLayout(getContext());
    	shareWrapper.setLayoutParams(new LinearLayout.LayoutParams(140, LinearLayout.LayoutParams.WRAP_CONTENT));
    	shareWrapper.setPadding(10, 10, 10, 10);
    	
        share = new ImageButton(getContext(), null, R.style.Button);
        share.setLayoutParams(new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT));
        share.setBackgroundResource(R.drawable.button_background);
        // This second call replaces the fixed 120 pixel width above, so the share button wraps its
        // icon.
        share.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        share.setImageResource(android.R.drawable.ic_menu_share);
        // The share icon starts dim at 100 and gets no listener; enableShare raises it to 255 when
        // enabled and sets 150 when disabled.
        share.setAlpha(100);
        share.setOnClickListener(null);
    	
        //-----------------------------------------------------------------

        downloadWrapper = new LinearLayout(getContext());
        cardWrapper = new LinearLayout(getContext());
        
        downloadWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cardWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        downloadWrapper.setPadding(0, 0, 10, 0);
        cardWrapper.setPadding(10, 0, 10, 0);
        
        downloadWrapper.addView(download);        
        cardWrapper.addView(card);
        
        buttonWrapper.addView(downloadWrapper);		//Add d33p button        
        buttonWrapper.addView(cardWrapper);		//Add card button
		
		//-----------------------------------------------------------------
		shareWrapper.addView(share);
		
		//-----------------------------------------------------------------   
        lin.addView(shareWrapper);    	//First row: share button
        // The vertical column puts the share row first and the download and card row beneath it.
        lin.addView(buttonWrapper);    	//Second row
        
		buttonWrapper.setPadding(0, 0, 0, 10);
		
    	// Add items to layout wrapper
    	LayoutWrapper.addView(textWrapper);

    	LayoutWrapper.addView(lin);
		
		// Align parent
    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) LayoutWrapper.getLayoutParams();
    	lp.gravity = Gravity.BOTTOM;
    	LayoutWrapper.setLayoutParams(lp);
    	
		addView(LayoutWrapper);
	} // end D33PPhotoDetailView
	
	/**
	 * Each call replaces the share listener, so the tracker and photo captured by the most recent
	 * enabling call are the ones used.
	 */
	public void enableShare (final GoogleAnalyticsTracker tracker, boolean enable, final Photo mPhoto) {
		
		share.setClickable(enable);
		
		if (enable) {
			
			share.setAlpha(255);
			share.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					_Photo = mPhoto;
					
					final File cc = new File(mPhoto.filename);
					
					// Every share writes to this one path on external storage, replacing the
					// previous anaglyph.
					final File beautified_redcyan = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ "/"
							+ "D33P"
							+ "/"
							+ "d33p-red_cyan"
							+ ".jpg");
					
					// filenameBeautified only decides whether sharing may go ahead; the rendering
					// below reads mPhoto.filename.
					if (mPhoto.filenameBeautified != null) {
						
						final ProgressDialog mProgressDialog;
				    	mProgressDialog = new ProgressDialog (getContext());
						
						// The horizontal style shows the percentage values set below as each stage
						// finishes. Because the dialog cannot be cancelled, the user waits for the
						// worker thread.
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        mProgressDialog.setCancelable(false);
						mProgressDialog.show();
						
						// Decoding, depth processing and compression run on this thread so the UI
						// thread stays responsive; results come back through runOnUiThread.
						new Thread(new Runnable() {
							
							public void run() {
								
								Bitmap output = null;
								Bitmap left = null;
								Bitmap right = null;
								Bitmap red_cyan = null;
								FileInputStream fis;
								
								try {
									File photoFile =  new File(mPhoto.filename);

									fis = new FileInputStream(photoFile);
									
									Bitmap bitmap = BitmapFactory.decodeStream(fis);
									fis.close();
									
									mProgressDialog.setProgress(10);
								
									// DIP receives the decoded photo and the screen height and
									// width in pixels. The left and right views are read from it
									// afterwards.
									DIP dip = new DIP (
											getContext(),
											bitmap, 
											getContext().getResources().getDisplayMetrics().heightPixels, 
											getContext().getResources().getDisplayMetrics().widthPixels, 
											50,
											false);
								
									mProgressDialog.setProgress(50);
									
									// Each intermediate bitmap is recycled as soon as the next
									// stage has used it, so only a few full-size images are in
									// memory at once.
									bitmap.recycle();
									
									left = dip.GetLeftOutputImg();
									
									mProgressDialog.setProgress(60);
				
						            right = dip.GetRightOutputImg();
				
						            mProgressDialog.setProgress(70);
						            
						            output = BitmapUtils.CombinedBitmap(left, right);
						            
						            mProgressDialog.setProgress(80);
						            
						            left.recycle();
						            right.recycle();
				
						            red_cyan = BitmapUtils.createAnaglyphBitmapToOneImage(output);
				
						            mProgressDialog.setProgress(90);
						            
						            output.recycle();
				
						            FileOutputStream out;
						            	
						            String f3D = beautified_redcyan.getAbsolutePath();
						            
						            out = new FileOutputStream(new File(f3D));
				
						            // The anaglyph is written at JPEG quality 100. It stays in
						            // memory so it can be passed to the share list.
						            red_cyan.compress(Bitmap.CompressFormat.JPEG, 100, out);
						            out.close();

									mProgressDialog.setProgress(100);
									
								} catch (IOException e) {

									// A missing source or output file, or a failed write, is caught
									// here; nothing is then shared. In every case the finally block
									// still runs.
									e.printStackTrace();
									red_cyan = null;
								}
								finally {
									
									// A final copy is needed for capture by the Runnable. It is
									// null if rendering stopped early or the file was not written.
									final Bitmap converted_red_cyan = red_cyan;
									
									((Activity) getContext()).runOnUiThread(new Runnable() {
										
										public void run() {
											
											if (converted_red_cyan != null)
												showShareList(tracker, converted_red_cyan, beautified_redcyan.getAbsolutePath());
											else
												Toast.makeText(getContext(), getContext().getString(R.string.error, getContext().getString(R.string.file_not_present)), Toast.LENGTH_LONG).show();
											
											// The dialog is dismissed after either outcome, and
											// only on the UI thread.
											mProgressDialog.dismiss();
										}
									});	
								}
							}
						}).start();
					}
					else {
						
						checkConverted3DDialog();
					}
				}
			});
		}
		else {
			
			// 150 is brighter than the initial 100 but still dimmer than the enabled 255.
			share.setAlpha(150);
			share.setOnClickListener(null);
		}
	}
	
	/**
	 * A message-only dialog with no buttons, shown when the photo has no beautified version; the
	 * user closes it with back or an outside tap.
	 */
	public void checkConverted3DDialog () {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setMessage(R.string.no_d33pify);
    	
    	alert.show();
	}
	
	public void setCreateTime(String _createTime) {
		
	    this._createTime.setText(_createTime);
	}
	/**
	 * Only the download button's label changes; the card button keeps its resource text.
	 */
	public void setButtonText(int resId) {
		
		download.setText(resId);
	}
	public void setButtonText(String _text) {
		
		download.setText(_text);
	}
	public void setAuthor(String _author) {
		
		this._author.setText(_author);
	}
	public void setAuthor(int resId) {
		
		this._author.setText(resId);
	}
	public void setAlbumName(String albumName) {
		
		this._album.setText(albumName);
	}
	public void setAlbumName(int resId) {
		
		this._album.setText(resId);
	}
	public void setCaption(String caption) {
		
		this.caption.setText(caption);
	}
	/**
	 * Set onClick listener
	 * @param _OnClickListener
	 */
	public void setButtonOnClickListener(OnClickListener _OnClickListener) {
		
		// Both buttons get the same listener, so it must branch on the view id (download or
		// button_ecard).
		download.setOnClickListener(_OnClickListener);
		card.setOnClickListener(_OnClickListener);
	} // end setButtonOnClickListener method
	
	/**
	 * Show share list
	 */
	private void showShareList (final GoogleAnalyticsTracker tracker, final Bitmap bitmap, final String path) {
		
		// Construct a List Adapter
        String[] text = {
        		getContext().getString(R.string.share_fb),
        		getContext().getString(R.string.share_email)
        };
        
    	// The text and icon arrays are parallel. Position 0 is Facebook and position 1 is mail,
    	// which must match the cases in the click handler below.
    	int[] icon = {
    			R.drawable.share_facebook, 
    			R.drawable.share_mail
    	};
    	
    	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    	for (int i = 0; i < icon.length; i++) {
    		HashMap<String, Object> map = new HashMap<String, Object>();
    		// These keys must match the from array given to the SimpleAdapter, which binds them to
    		// the icon and text views of the share_list layout.
    		map.put("ImageView01", icon[i]);
    		map.put("TextView01", text[i]);
    		listItem.add(map);
    	}
    	SimpleAdapter listAdapter = new SimpleAdapter(
    			getContext(),
    			listItem,									//ListViewContent
    			R.layout.share_list, 						//ListItem XML
    			new String[] {"ImageView01","TextView01"},	//Dynamiclly Adding ImageItem and TextItem
    			new int[] {R.id.share_icon, R.id.share_text}
    	);

		AlertDialog.Builder shareList = new AlertDialog.Builder(getContext());
		shareList.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
	
			public void onClick(DialogInterface dialog, int which) {
				
				// which is the tapped row's position in the list built above.
				switch (which) {
				
				case 0:	//Share with Facebook

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(R.string.confirm_share);
					 
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		 
		                		@SuppressWarnings("deprecation")
		                	public void onClick(final DialogInterface dialog, final int which) {
		                			
		                			// Both toasts show right away; the wall-post toast appears
		                			// before the background upload has finished.
		                			Toast.makeText(getContext(), "Uploading...", Toast.LENGTH_LONG).show(); 
		                			
		                			new Thread(new Runnable() {
		                				
		                				public void run() {
		                					
		                	        		// The upload uses the in-memory anaglyph on a separate
		                	        		// thread, and the analytics event is sent only after
		                	        		// sharePhotoToFB returns.
		                	        		Helper.sharePhotoToFB(getContext(), bitmap);
		                	        		
		                	        		tracker.trackEvent(
													Constants.EVENT_CATAGORY_SHARE,
													Constants.EVENT_ACTION_SHARE_FB, 
													"",
													0);
		                				}
		                			}).start();

		                			Toast.makeText(getContext(), getContext().getString(R.string.post_wall), Toast.LENGTH_LONG).show(); 
		                		}
		                	});
		                		
					builder.setNegativeButton(R.string.no, null);
		                
					builder.show();
			
					break;
				case 1:	//Share with mail
					
					// Mail sharing passes the path of the JPEG written earlier, not the bitmap.
					Helper.sharePhotoByMail((Activity) getContext(), getContext(), path);
					
            		// The mail event is tracked as soon as sharePhotoByMail returns.
            		tracker.trackEvent(
							Constants.EVENT_CATAGORY_SHARE,
							Constants.EVENT_ACTION_SHARE_MAIL, 
							"",
							0);
					
					break;
				}
			}
		});
			
		shareList.show();
	} // end showShareList method
} // end D33PPhotoDetailView class
