/*
 * Downloads one photo and converts it to a stereo image off the UI thread while a non-cancelable
 * horizontal progress dialog is shown. When the photo has no beautified file yet and the user has
 * flex or free credits, doInBackground downloads srcBig to a time-named .jpg in the D33P folder
 * and inserts a photo row naming that file and a matching .jps. It then builds left and right
 * images with DIP, joins them and writes the result to the .jps. When filenameBeautified is
 * already set, that file is used as it is. onPostExecute turns the result code into opening
 * Show3DImageActivity, an out-of-credits dialog or an error toast.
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
import android.util.Log;
import android.widget.Toast;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.ActivityTracker;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;
import com.cydenex.d33p.helper.DatabaseHelper;
import com.cydenex.d33p.helper.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class DownloadImageTask extends AsyncTask<Photo, Long, Integer> {

    /**
     * Result codes from doInBackground; onPostExecute compares them with equals.
     */
    private static final Integer RESULT_OK = 0;
    private static final Integer RESULT_ERROR = 1;
    private static final Integer RESULT_OUT_OF_CREDITS = 2;
    private static final Integer RESULT_CANCELLED = 3;

    /**
     * Supplies the Activity for every dialog, database and credits call; it can lose its activity
     * before the task ends, which onPostExecute checks.
     */
    private PhotoFragment mPhotoFragment;
    private ProgressDialog mProgressDialog;
    private Photo mPhoto;
    /**
     * Set once the .jps is written or an existing file is reused; forgetUnwrittenFile reads null
     * here as an unfinished conversion.
     */
    private String filePath;
    /**
     * Row id from db.insert: 0 until the insert, and -1 if it fails, so the > 0 test in
     * forgetUnwrittenFile only touches a row that exists.
     */
    private long mPhotoDbId;
    /**
     * Set by both catch blocks; its message goes into the error toast.
     */
    private Throwable mThrowable;

    public DownloadImageTask(PhotoFragment photoFragment) {
        this.mPhotoFragment = photoFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(mPhotoFragment.getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With cancel turned off, the dialog goes away only through the dismiss in onPostExecute.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        try {
            // Dismissing can throw once the dialog's activity is gone; the exception is only
            // logged so the result is still handled.
            mProgressDialog.dismiss();
        } catch (Exception e) {
            Log.w("Facebook Photos", "Error dismissing dialog");
        }

        // getActivity is null once the fragment is detached; nothing can be shown then.
        if (mPhotoFragment.getActivity() == null) {
            // The screen was left meanwhile: nothing is shown or started.
        } else if (result.equals(RESULT_OK)) {
            Toast.makeText(mPhotoFragment.getActivity(),
                    mPhotoFragment.getActivity().getString(R.string.file_downloaded),
                    Toast.LENGTH_LONG).show();
            Intent beautify = new Intent();
            // This is the .jps path set during conversion, or the beautified file the photo
            // already had.
            beautify.putExtra("filename", mPhoto.filenameBeautified);
            beautify.setClass(mPhotoFragment.getActivity(), Show3DImageActivity.class);
            mPhotoFragment.startActivity(beautify);

        } else if (result.equals(RESULT_OUT_OF_CREDITS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mPhotoFragment.getActivity());
            builder.setMessage(R.string.out_of_credits);
            builder.setNeutralButton(R.string.ok, null);
            builder.show();
        } else if (result.equals(RESULT_CANCELLED)) {

        } else {
            Toast.makeText(mPhotoFragment.getActivity(),
                    mPhotoFragment.getActivity().getString(R.string.error, mThrowable.getLocalizedMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Photo... params) {
        try {
            mPhoto = params[0];
            // An existing beautified file means no download, no conversion and no credit used.
            if (params[0].filenameBeautified == null) {
                // Either kind of credit is enough to start; afterwards only flex credits are
                // decreased, and only when Constants.isfree is set.
                if (CreditsHelper.getCurrentFlexCredits(mPhotoFragment.getActivity()) > 0
                        || CreditsHelper.getFreeCredits(mPhotoFragment.getActivity()) > 0) {
                    mProgressDialog.setProgress(0);
                    String url = mPhoto.srcBig;
                    Log.d("Facebook Photos", "Downloading " + url + " ...");
                    // ts names both files, e.g. 1234.jpg and d33p-app-for-android-1234.jps for ts
                    // = 1234, and starts the clock for the duration event.
                    long ts = System.currentTimeMillis();
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                            + "D33P" + "/" + (ts) + ".jpg");
                    File fileFrame = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/" + "D33P" + "/" + "d33p-app-for-android-" + (ts)
                            + ".jps");
                    file.getParentFile().mkdirs();
                    Helper.createNoMedia();

                    FileOutputStream fileOut = new FileOutputStream(file);
                    InputStream is = new URL(url).openConnection().getInputStream();
                    int count = 0;
                    long bytesDownloaded = 0L;
                    byte[] buffer = new byte[1024];
                    // Each chunk publishes the running byte total; onProgressUpdate only calls
                    // super, so the dialog moves only through the setProgress calls.
                    while ((count = is.read(buffer)) != -1) {
                        bytesDownloaded += count;
                        publishProgress(bytesDownloaded);
                        fileOut.write(buffer, 0, count);
                    }
                    is.close();
                    fileOut.close();

                    // updateDBTOV2 runs on this connection before the insert, so the row can carry
                    // every column set below.
                    SQLiteDatabase db = new DatabaseHelper(mPhotoFragment.getActivity()).getWritableDatabase();
                    // update db version in SQL database
                    DatabaseHelper.updateDBTOV2(db);
                    ContentValues values = new ContentValues();
                    values.put("pid", mPhoto.id);
                    values.put("filename", file.getAbsolutePath());
                    values.put("filename_beautified", fileFrame.getAbsolutePath());
                    values.put("src", mPhoto.src);
                    values.put("srcBig", mPhoto.srcBig);
                    values.put("owner", mPhoto.owner);
                    values.put("timestamp", new Date().getTime());
                    values.put("owner_name", mPhoto.ownerName);
                    values.put("owner_first_name", mPhoto.ownerFirstName);
                    values.put("owner_last_name", mPhoto.ownerLastName);
                    values.put("album_name", mPhoto.albumname);
                    values.put("photoId", mPhoto.photoId);
                    values.put("caption", mPhoto.caption);
                    values.put("caption", mPhoto.caption);
                    // The row is written before conversion. An exception after this takes the .jps
                    // name back out of the row (forgetUnwrittenFile).
                    mPhotoDbId = db.insert("photo", // table
                            null, // nullColumnHack
                            values); // values
                    Log.i("Photo db id", "" + mPhotoDbId);
                    db.close();

                    // From here mPhoto points at the .jps even though it is written only after
                    // conversion; forgetUnwrittenFile sets this back to null if a step fails.
                    mPhoto.filenameBeautified = fileFrame.getAbsolutePath();
                    mProgressDialog.setProgress(30);
                    // The downloaded file's orientation is handled before it is decoded, so DIP
                    // gets the image as it will be decoded from that file.
                    Helper.setImageOrientation(file.getAbsolutePath());
                    Bitmap input = BitmapFactory.decodeFile(file.getAbsolutePath());
                    int width = mPhotoFragment.getActivity().getWindowManager().getDefaultDisplay().getHeight();
                    int height = mPhotoFragment.getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    boolean isBeautify = Helper.isSupport3DScreen();
                    DIP dip = new DIP(mPhotoFragment.getActivity(), input, width, height, 45, isBeautify);
                    mProgressDialog.setProgress(70);
                    Bitmap leftImage = dip.GetLeftOutputImg();
                    Bitmap rightImage = dip.GetRightOutputImg();
                    // Each bitmap is recycled as soon as the next stage no longer needs it, to
                    // keep peak memory down; an OutOfMemoryError is still caught below.
                    input.recycle();
                    Bitmap combined = BitmapUtils.CombinedBitmap(leftImage, rightImage);
                    leftImage.recycle();
                    rightImage.recycle();

                    FileOutputStream out = new FileOutputStream(fileFrame);
                    // The joined image is stored as JPEG at quality 100, even though the name ends
                    // in .jps.
                    combined.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    filePath = fileFrame.getAbsolutePath();
                    out.close();
                    db.close();
                    long t = (System.currentTimeMillis()) - (ts);
                    // Whole minutes of t, in any time zone. For t = 125000 ms this is 2.
                    if (isBeautify) ActivityTracker.getTracker(mPhotoFragment.getActivity(),
                            Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT).trackEvent(
                            Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT, "" + (int) (t / 60000), "",
                            (int) (t / 60000));
                    else ActivityTracker.getTracker(mPhotoFragment.getActivity(),
                            Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT).trackEvent(
                            Constants.EVENT_CATAGORY_CONVERT_LEFT_AND_RIGHT, "" + (int) (t / 60000), "",
                            (int) (t / 60000));
                    combined.recycle();
                    System.gc();
                    // One flex credit is taken only after the .jps is written, so a failed
                    // conversion costs nothing.
                    if (Constants.isfree) CreditsHelper.setCurrentFlexCredits(mPhotoFragment.getActivity(),
                            CreditsHelper.getCurrentFlexCredits(mPhotoFragment.getActivity()) - 1, false);
                } else {
                    return RESULT_OUT_OF_CREDITS;
                }
            } else {
                // The existing file is reused as it is; filePath is set, so a later failure here
                // leaves the row alone.
                filePath = params[0].filenameBeautified;
            }
            // Both paths reach 90 before reporting success.
            mProgressDialog.setProgress(90);
            return RESULT_OK;
        } catch (Exception e) {
            Log.e("Facebook Photos", "Error downloading image", e);
            mThrowable = e;
            forgetUnwrittenFile();
            return RESULT_ERROR;
        } catch (OutOfMemoryError e) {
            Log.e("Facebook Photos", "Error downloading image", e);
            mThrowable = e;
            forgetUnwrittenFile();
            return RESULT_ERROR;
        }

    }

    /**
     * After a failed conversion the row and the photo keep the download only, so the .jps that was
     * never written is not opened later as if it were there.
     */
    private void forgetUnwrittenFile() {
        // For example, a failed download leaves mPhotoDbId at 0 and nothing happens, while a
        // failure during conversion meets all three conditions and clears the .jps name.
        if (mPhotoDbId > 0 && filePath == null && mPhotoFragment.getActivity() != null) {
            mPhoto.filenameBeautified = null;
            DatabaseHelper.forgetBeautified(mPhotoFragment.getActivity(), mPhotoDbId);
        }
    }
}
