/*
 * Turns one Photo into a stereo image file in the background and opens it in
 * Show3DImageWithFrameActivity. onPreExecute shows the progress dialog that doInBackground later
 * updates, so the dialog must exist before the background work starts. doInBackground checks
 * credits in the free build, downloads srcBig into a timestamped .jpg under the D33P folder, and
 * decodes it (or photo.filename, if set). It hands the bitmap to a DIP for the current 3D display
 * mode, joins the left and right outputs, writes them to a .jps file and a fixed share file, then
 * inserts a row into the photo table. onPostExecute reads the result code, filePath and mThrowable
 * that doInBackground left behind.
 */
package com.cydenex.d33p.Controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.cydenex.d33p.BitmapUtils;
import com.cydenex.d33p.DIP;
import com.cydenex.d33p.R;
import com.cydenex.d33p.Show3DImageWithFrameActivity;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class D33PImageTask extends AsyncTask<Photo, Long, Integer>{
	private Throwable mThrowable;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private Photo mPhoto;
	/**
	 * doInBackground returns one of these boxed codes, and onPostExecute compares them with
	 * equals; for RESULT_CANCELLED it shows nothing.
	 */
	private static final Integer RESULT_OK = 0, RESULT_ERROR = 1,
	RESULT_OUT_OF_CREDITS = 2, RESULT_CANCELLED = 3;
    /**
     * Set only after both output files are written; onPostExecute passes it as the "filename"
     * extra, and only on RESULT_OK.
     */
    private String filePath;
    /**
     * Row id returned by db.insert (-1 if the insert fails); it is only logged.
     */
    private long mPhotoDbId;	
	private Matrix matrix;
    /**
     * Both flags are set only by the three-argument constructor; the one-argument constructor
     * leaves them false, so hasFrame is false and DIP gets the matrix constructor.
     */
    private boolean addFrame;
    private boolean hasFrame;
	
	public D33PImageTask(Context c){
		this.mContext = c;
	}
	
	public D33PImageTask(Context c, boolean hasFrame, boolean addFrame){
		this.mContext = c;
		this.addFrame = addFrame;
		this.hasFrame = hasFrame;
	}
	
    @Override
    protected void onPreExecute() {
	super.onPreExecute();

	mProgressDialog = new ProgressDialog(mContext);
	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	// Not cancelable, so the user cannot dismiss it while doInBackground still calls setProgress
	// on it.
	mProgressDialog.setCancelable(false);
	mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
	super.onPostExecute(result);

	try {
	    // Dismiss can throw once the owning window is gone; the failure is only logged so the
	    // result is still handled below.
	    mProgressDialog.dismiss();
	} catch (Exception e) {
	    Log.w("Facebook Photos",
		    "Error dismissing dialog");
	}

	if (result.equals(RESULT_OK)) {
	    Toast.makeText(mContext, mContext.getString(R.string.file_downloaded),
		    Toast.LENGTH_LONG).show();

	    Intent intent= new Intent();        
        // The Photo passed here already carries the local filename and the with-frame path set
        // near the end of doInBackground.
        intent.putExtra("filename",filePath);
		intent.putExtra("mPhoto", mPhoto);
        intent.setClass(mContext, Show3DImageWithFrameActivity.class);
        mContext.startActivity(intent);
	    
	} else if (result.equals(RESULT_OUT_OF_CREDITS)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // -- set the message to show
        builder.setMessage(R.string.out_of_credits);
        builder.setNeutralButton(R.string.ok, null);
        
        // -- show the message
        builder.show();
	} else if (result.equals(RESULT_CANCELLED)) {
	    // -- nothing to show when cancelled
	} else {
	    // Every path that returns RESULT_ERROR sets mThrowable first, so it is non-null here.
	    Toast.makeText(mContext,
		    mContext.getString(R.string.error, mThrowable.getLocalizedMessage()),
		    Toast.LENGTH_LONG).show();
	}
    }
    
    @Override
    protected void onProgressUpdate(Long... values) {
	// Receives the cumulative byte counts from the download loop but only forwards them to super;
	// the dialog's percentage comes from the setProgress calls in doInBackground.
	super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Photo... params) {
	try {
		
		// Only the first Photo is processed; any others are ignored.
		mPhoto = params[0];
	    mProgressDialog.setProgress(0);
	    if(Constants.isfree)
	    {
	    	// Stops only when both balances are used up; for example, flex 0 and free 2 still
	    	// continues.
	    	if(CreditsHelper.getCurrentFlexCredits(mContext) <= 0 && CreditsHelper.getFreeCredits(mContext) <=0)
	    		//out of credits
	    		return RESULT_OUT_OF_CREDITS; 
	    }
	    String tempFilename = mPhoto.srcBig;

	    Log.d("Facebook Photos", "Downloading " + tempFilename + " ...");
	    // -- download
	    long time1 = System.currentTimeMillis();

	    File file = new File(Environment.getExternalStorageDirectory().
				getAbsolutePath() + "/"+"D33P"+"/"+time1+".jpg");
	    					
	    File outputfileBeautifiedWithFrame = new File(Environment.getExternalStorageDirectory().
    		getAbsolutePath() + "/"+"D33P"+"/"+ "d33p-app-for-android-" +
    		time1 +"-with-frame.jps");
	    
	    // Fixed name, so every run overwrites the previous share image.
	    File outputfileForShareF = new File(Environment.getExternalStorageDirectory().
	    		getAbsolutePath() + "/"+"D33P"+"/"+"d33p_red_cyan.jpg");
	    					
	    // The D33P folder must exist before the FileOutputStream below opens a file in it.
	    file.getParentFile().mkdirs();
    	Helper.createNoMedia();

    	// Opening the stream truncates the file even when srcBig is null; decoding then uses
    	// photo.filename, and if that is also null the empty file decodes to null and the compress
    	// call fails as RESULT_ERROR.
    	FileOutputStream outStream = new FileOutputStream(file);
    	
    	if (mPhoto.srcBig != null) {
    		URL url = new URL(tempFilename);

    		InputStream inputStream = url.openConnection().getInputStream();
    		byte[] buffer = new byte[1024];
    		int bufferLength = 0;

    		long totLen = 0;
    		// Copies in 1024-byte chunks; a 3000-byte image publishes 1024, 2048, then 3000.
    		while ((bufferLength = inputStream.read(buffer)) != -1) {
    			totLen += bufferLength;
    			// -- report progress
    			publishProgress(totLen);
    			outStream.write(buffer, 0, bufferLength);
    		}

    		inputStream.close();		
    	}

	    outStream.close();

	    mProgressDialog.setProgress(30);

	    // This inner try catches only OutOfMemoryError; any other exception reaches the outer
	    // catch, and both paths return RESULT_ERROR.
	    try{
	    
	    Bitmap originalBitmap;
	    FileInputStream in;
	    if( mPhoto.filename == null)
	    	in = new FileInputStream(file.getAbsolutePath());
	    else
	    	in = new FileInputStream(mPhoto.filename);
	    originalBitmap= BitmapFactory.decodeStream(in);
	    in.close();

    	// Re-encodes the decoded pixels at quality 100 over the downloaded file, so a photo loaded
    	// from mPhoto.filename is also copied to this path.
    	FileOutputStream fos = new FileOutputStream(file);
    	originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    	fos.close();
        // -- landscape output: screen width and height are swapped
        int height = mContext.getResources().getDisplayMetrics().widthPixels;
        int width = mContext.getResources().getDisplayMetrics().heightPixels; 
    	DIP dip = null;
    	
        // In both modes and for both addFrame values, only hasFrame picks the DIP constructor. Any
        // other mode leaves dip null, and the next call fails as RESULT_ERROR.
        switch(Helper.display3dMode(mContext))
        {
        case Constants.PARALLAX_BARRIER:
        	if(addFrame)
        	{
        		if(hasFrame)
        			dip = new DIP(mContext, originalBitmap, width, height, 45, hasFrame, addFrame);
        		else
        			dip = new DIP(mContext, originalBitmap, width, height, 45, matrix, addFrame);		
        	}
        	else
        	{
        		if(hasFrame)
        			dip = new DIP(mContext, originalBitmap, width, height, 45, hasFrame, addFrame);
        		else
        			dip = new DIP(mContext, originalBitmap, width, height, 45, matrix, addFrame);		
        	}
        	break;
        case Constants.RED_CYAN:
        	if(addFrame)
        	{
        		if(hasFrame)
        			dip = new DIP(mContext, originalBitmap, width, height, 45, hasFrame, addFrame);
        		else
        			dip = new DIP(mContext, originalBitmap, width, height, 45, matrix, addFrame);		
        	}
        	else
        	{
        		if(hasFrame)
        			dip = new DIP(mContext, originalBitmap, width, height, 45, hasFrame, addFrame);
        		else
        			dip = new DIP(mContext, originalBitmap, width, height, 45, matrix, addFrame);		
        	}
	     	break;
        }

	    mProgressDialog.setProgress(70);
	    // Both outputs are fetched before originalBitmap is recycled, and the halves are recycled
	    // only after CombinedBitmap has used them.
	    Bitmap outputBitmapLeft = dip.GetLeftOutputImg();
	    Bitmap outputBitmapRight = dip.GetRightOutputImg();
	    
	    originalBitmap.recycle();

	    Bitmap outputBitmapFull = BitmapUtils.CombinedBitmap(outputBitmapLeft, outputBitmapRight);
	    
	    outputBitmapLeft.recycle();
	    outputBitmapRight.recycle();
	    
	    FileOutputStream fosBeautifiedWithFrame = new FileOutputStream(outputfileBeautifiedWithFrame);
	    // The .jps file holds JPEG-encoded data.
	    outputBitmapFull.compress(Bitmap.CompressFormat.JPEG, 100, fosBeautifiedWithFrame);
	    fosBeautifiedWithFrame.close();
	    
	    fos = new FileOutputStream(outputfileForShareF);
	    outputBitmapFull.compress(Bitmap.CompressFormat.JPEG, 100, fos);

	    fos.close();
	   
	    	DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
	        SQLiteDatabase db = mDbHelper.getWritableDatabase();
	       	// Runs on every task before the insert.
	       	DatabaseHelper.updateDBTOV2(db);
	        // Create a new map of values, where column names are the keys
	        ContentValues values = new ContentValues();
	        values.put("filename_beautified_with_frame", outputfileBeautifiedWithFrame.getAbsolutePath());
	        // This is the path that onPostExecute sends to the viewer.
	        filePath = outputfileBeautifiedWithFrame.getAbsolutePath();
	        values.put("pid", mPhoto.id);
	        values.put("filename", file.getAbsolutePath());
	        values.put("src", mPhoto.src);
	      
	        values.put("srcBig", mPhoto.srcBig);
	        values.put("owner", mPhoto.owner);
	        // Milliseconds since the epoch at the time of the insert.
	        values.put("timestamp", (new Date()).getTime());
	        values.put("owner_name", mPhoto.ownerName);
	        values.put("owner_first_name", mPhoto.ownerFirstName);
	        values.put("owner_last_name", mPhoto.ownerLastName);
	        values.put("album_name", mPhoto.albumname);
	        values.put("photoId", mPhoto.photoId);
	        values.put("caption", mPhoto.caption);
	        mPhotoDbId = db.insert("photo", null, values);
        
	        Log.i("Photo db id", ""+mPhotoDbId);
	        
	        // -- keep the saved file paths on the photo
	        mPhoto.filename = file.getAbsolutePath();
	        mPhoto.filenameBeautifiedWithFrame = outputfileBeautifiedWithFrame.getAbsolutePath();
	        
	        db.close();
	        db.close();
	    	outputBitmapFull.recycle();
	    	System.gc();
		
	    // One flex credit is spent per run, and only after the files and the row are written, so a
	    // run that fails earlier costs nothing.
	    if (Constants.isfree)
			CreditsHelper.setCurrentFlexCredits(mContext, CreditsHelper.getCurrentFlexCredits(mContext) - 1, false);
	    
	    // This is the last progress step; onPostExecute dismisses the dialog.
	    mProgressDialog.setProgress(90);
	} 
	catch (OutOfMemoryError e) {
    Log.e("Facebook Photos", "Error downloading image", e); //$NON-NLS-1$
	    mThrowable = e;
	    return RESULT_ERROR;
	}
	    return RESULT_OK;
	} catch (Exception e) {
	    Log.e("Facebook Photos", "Error downloading image", e); //$NON-NLS-1$
	    mThrowable = e;
	    return RESULT_ERROR;
	} catch (OutOfMemoryError e) {
    Log.e("Facebook Photos", "Error downloading image", e); //$NON-NLS-1$
    mThrowable = e;
    return RESULT_ERROR;
	}
    }

}
