/*
 * Converts one photo into a side-by-side stereo image in the background and then opens the 3D
 * viewer on the result, while a horizontal progress dialog that cannot be cancelled is shown. If
 * the photo already has a beautified file, doInBackground reuses it. If not, and flex or free
 * credits remain, it first fills in the owner's name. It then points the photo's database row at a
 * new .jps path under D33P on external storage, runs DIP for left and right bitmaps, and writes
 * them combined as JPEG. doInBackground returns one of three result codes, and onPostExecute maps
 * each code to the viewer, an out-of-credits dialog or an error toast. filePath and mThrowable
 * carry state from the worker to onPostExecute.
 */
package com.cydenex.d33p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.FacebookUtils;
import com.cydenex.d33p.helper.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;

public class DownloadOnlyBeautifiedImageTask extends AsyncTask<Photo, Long, Integer> {
    /**
     * Result codes returned by doInBackground and compared in onPostExecute; RESULT_OUT_OF_CREDITS
     * comes back only when neither the flex nor the free credit count is positive.
     */
    private static final Integer RESULT_OK = 0;
    private static final Integer RESULT_ERROR = 1;
    private static final Integer RESULT_OUT_OF_CREDITS = 2;

	private static final Integer LOW_RES_THRESHOLD = 40000;

	/**
	 * Supplies the context for dialogs, database, credits and tracking; getActivity() can become
	 * null once the screen is left, which onPostExecute checks first.
	 */
	private Fragment mFragment;
    private Photo mPhoto;
    private ProgressDialog mProgressDialog;
    /**
     * Set only in the catch of doInBackground and read only in the error branch of onPostExecute.
     */
    private Throwable mThrowable;

    
    /**
     * Path handed to Show3DImageActivity as "filename": the stored beautified name for a photo
     * already converted, or the absolute .jps path once a new one is written.
     */
    private String filePath;
    
    /**
     * Target .jps file; non-null once a conversion has started, which the catch uses to decide
     * whether the database row must be reset.
     */
    private File beautified;
    
    private long mPhotoDbId;

    public DownloadOnlyBeautifiedImageTask(Fragment albumFragment) {
        mFragment = albumFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Built on the UI thread before the worker starts; not cancellable, so it stays until
        // onPostExecute dismisses it.
        mProgressDialog = new ProgressDialog(mFragment.getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();    
     
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        
        try {
            // A failure to dismiss is only logged, so the result handling below still runs.
            mProgressDialog.dismiss();
        } catch (Exception e) {
        	Log.w("Facebook Photos","Error dismissing dialog");
        }
        
        if (mFragment.getActivity() == null) {
            // The screen was left meanwhile: nothing is shown or started.
        } else if (result == RESULT_OK) {
        	
        	MySurfaceview surface = new MySurfaceview(mFragment.getActivity(), mPhoto);
        	surface.getSurface();
        	
             
            // filePath is passed under the "filename" extra that the viewer activity reads.
            Intent beautify = new Intent();
            beautify.putExtra("filename", filePath);
            beautify.setClass(mFragment.getActivity(), Show3DImageActivity.class);
	        mFragment.startActivity(beautify);
	        
        	
        } else if (result == RESULT_OUT_OF_CREDITS){
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
        	builder.setMessage(R.string.out_of_credits);
        	// A null listener means the OK button just closes the dialog.
        	builder.setNeutralButton(R.string.ok, null);
        	builder.show();
        } else {
            // The R.string.error text is formatted with the localized message of the exception
            // caught in doInBackground.
            Toast.makeText(mFragment.getActivity(),
            		mFragment.getActivity().getString(R.string.error, mThrowable.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        mProgressDialog.setProgress(values[0].intValue());
    }

    @Override
    protected Integer doInBackground(Photo... params) {
        try {
            // Kept in a field because onPostExecute builds MySurfaceview from the same photo.
            mPhoto = params[0];
            
            mProgressDialog.setProgress(0);
            
            mProgressDialog.setProgress(10);
                 
        	Log.i("","" + params[0].filenameBeautified);
        	
            // A null beautified name means no conversion exists yet; otherwise the else branch
            // reuses the stored name and no credit is spent.
            if(params[0].filenameBeautified == null){
            	// Either count being positive is enough, e.g. 0 flex and 3 free credits still lets
            	// the conversion run.
            	if(CreditsHelper.getCurrentFlexCredits(mFragment.getActivity()) > 0 || CreditsHelper.getFreeCredits(mFragment.getActivity()) > 0)
            	{
	                 // The owner lookup is best effort: a null or empty owner skips it, and a
	                 // failed query is logged while the conversion carries on.
	                 if(mPhoto.owner != null && "".equals(mPhoto.owner)==false){
	                     try {
	                     	// Quotes and backslashes are stripped so the owner id cannot break out of the FQL string
	                     	String ownerId = mPhoto.owner.replace("\\", "").replace("\"", "");
	                     	JSONArray picInfoList = FacebookUtils.fqlQuery
	        					(FacebookUtils.getFacebook(mFragment.getActivity()), 
	        					 "SELECT first_name, last_name FROM user WHERE uid = \""+ ownerId +"\"");	                         
	                         // Only the first returned row is read; optString yields an empty
	                         // string when a field is absent.
	                         mPhoto.ownerFirstName = picInfoList.getJSONObject(0).optString("first_name");
	                         mPhoto.ownerLastName = picInfoList.getJSONObject(0).optString("last_name");
	                     } catch (Exception e) {
	                         Log.e("Facebook Photos", "Error updating owner info", e);
	                     }
	                 } 
	                 
	                 
	                 
	                 mProgressDialog.setProgress(30);
	                 
	                
	                 /** Deals with the Enhanced Photo and its metadata **/
	                 long timeMillis = System.currentTimeMillis();	
	                 	                
	                 // In this branch filenameBeautified is null, so filePath stays null until the
	                 // .jps is written; the catch depends on that.
	                 filePath = mPhoto.filenameBeautified;
	                 
	                 // Creating the file to store it in SD card
	                 beautified = new File(
	                         Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "D33P" + "/d33p-app-for-android-"+ timeMillis+".jps");
	                 // Both names share the same timeMillis, e.g. 123456 gives
	                 // d33p-app-for-android-123456.jps and 123456.jpg in the D33P folder.
	                 File metadataFile = new File(
	                         Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "D33P" + "/" + timeMillis + ".jpg");	                 
	                 
	                 // Creates the D33P folder before anything is written there; a folder that
	                 // already exists makes mkdirs return false, which is ignored.
	                 beautified.getParentFile().mkdirs();

	                 
	                 
	                 /** Creating .nomedia file so that media scanners skip the folder */
	                 Helper.createNoMedia();
	                 
	                 // The default display's size is passed to DIP below as the output dimensions.
	                 int screen_width = mFragment.getActivity().getWindowManager().getDefaultDisplay().getWidth();
	                 int screen_height = mFragment.getActivity().getWindowManager().getDefaultDisplay().getHeight();
	                 
	                 
	                 // The row is pointed at the .jps before the image exists, which is why the
	                 // catch may have to undo it.
	                 SQLiteDatabase database = new DatabaseHelper(mFragment.getActivity()).getWritableDatabase();
	                 ContentValues values = new ContentValues();
	                 
	                 // The same millisecond value fills timestamp, create_time and photoId.
	                 long timeMil = new Date().getTime();
	                 values.put("filename", params[0].filename);
	                 values.put("filename_beautified", beautified.getAbsolutePath());
	                 values.put("owner_name", mPhoto.ownerName);
	                 values.put("album_name", mPhoto.albumname);
	                 values.put("timestamp", timeMil);
	                 values.put("create_time", timeMil);
	                 values.put("photoId", timeMil);
	                 values.put("src", mPhoto.src);
	                 
	                 // Matches the row by _id = mPhoto.dbID; if no row matches, nothing changes
	                 // and no error is raised.
	                 database.update("photo", values, "_id = ?", new String[] {""+mPhoto.dbID});
	                 database.close();
	                 
	                
	                 
	                 Bitmap realImage = null;
	                 
	                 
	                 //DIP processing	                 
	                 FileInputStream fis = new FileInputStream(mPhoto.filename);
	                 // Decodes the whole original file into one bitmap for DIP.
	                 realImage = BitmapFactory.decodeStream(fis);
	                 fis.close();
	                 
	                 // The depth DIP converts with; the combined file is written at JPEG quality 100.
	                 int deep = 50;

	                 // DIP takes the screen height first, then the width
	                 DIP dip = new DIP(mFragment.getActivity(), realImage, screen_height, screen_width, deep, Helper.isSupport3DScreen());
	                 
	                 // DIP's work happens in its constructor call above, so progress jumps from 30
	                 // to 70 once it returns.
	                 mProgressDialog.setProgress(70);
	                 
	                 Bitmap leftImage = dip.GetLeftOutputImg();
	                 Bitmap rightImage = dip.GetRightOutputImg();
	                 
	                 
	                 
	                 // The source bitmap is freed once DIP has produced both views.
	                 realImage.recycle();
	                 	                
	                 Bitmap combinedBitmap = BitmapUtils.CombinedBitmap(leftImage,rightImage);
	                 
	                 // leftImage and rightImage are recycled only after CombinedBitmap has used them.
	                 leftImage.recycle();                
	                 rightImage.recycle();
	                 
	                 //time
	                 timeMil= System.currentTimeMillis();
	                 // Elapsed conversion time in milliseconds, measured from timeMillis; tracked in
	                 // whole minutes.
	                 timeMil = timeMil-timeMillis;
	                 // Both branches make the same tracking call.
	                 if(Helper.isSupport3DScreen())
	                 {
	                	 // Elapsed time is sent in whole minutes, e.g. 150000 ms gives 2 and
	                	 // anything under 60000 ms gives 0.
	                	 ActivityTracker.getTracker(mFragment.getActivity(), Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT).trackEvent(Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT,""+(int) (timeMil / 60000),"",(int) (timeMil / 60000)); 
	                 }
	                 else
	                 {
	                	 ActivityTracker.getTracker(mFragment.getActivity(), Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT).trackEvent(Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT,""+(int) (timeMil / 60000),"",(int) (timeMil / 60000)); 
	                 }
	                 
	               
	                 System.gc();
	                 
	                 // Written at JPEG quality 100 to the .jps path; the stream is closed before
	                 // the bitmap is recycled.
	                 OutputStream outputStream = new FileOutputStream(beautified);
	                 combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
	                 outputStream.close();
	                 combinedBitmap.recycle();
	                 
	                 // From here filePath equals the .jps path, so a later failure no longer
	                 // resets the database row.
	                 filePath = beautified.getAbsolutePath();
	                 	
	                 //if this is not premium. Minus 1 credits
	                 if(Constants.isfree)
	                 {
	                	 // Subtracts one from the flex count whichever count passed the check at
	                	 // the top, and only when Constants.isfree is set.
	                	 CreditsHelper.setCurrentFlexCredits(mFragment.getActivity(), CreditsHelper.getCurrentFlexCredits(mFragment.getActivity())-1 , false);
	                 }
            	}else{
            		return RESULT_OUT_OF_CREDITS;
	            }
            }else{
            	
            	// An existing conversion is reused as is: no query, no DIP, no credit spent.
            	filePath = params[0].filenameBeautified;
            }
            // The last progress step before onPostExecute dismisses the dialog.
            mProgressDialog.setProgress(90);
            return RESULT_OK;
        } catch (Exception e) {
            Log.e("Facebook Photos", "Error downloading image", e);
            mThrowable = e;
            // The row was pointed at the .jps before it was written; a failure takes that name out
            // again, so it is not reused as existing.
            if (beautified != null && !beautified.getAbsolutePath().equals(filePath) && mFragment.getActivity() != null) {
                DatabaseHelper.forgetBeautified(mFragment.getActivity(), mPhoto.dbID);
            }
            // onPostExecute reads mThrowable for the toast on this result.
            return RESULT_ERROR;
        }
    }

}
