/*
 * Static helpers used around the app. They detect a stereoscopic display through the HTC
 * DisplaySetting class, decode bitmaps with a power-of-two sample size, and send photos to other
 * apps with ACTION_SEND. They also upload to a named Facebook album and read and write EXIF
 * orientation. The Facebook upload relies on FacebookUtils for the client and the FQL album
 * lookup. Many methods catch and print their own exceptions instead of passing them on, so a
 * failure shows up as null, false or a missing side effect.
 */
package com.cydenex.d33p.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.facebook.android.Facebook;
import com.htc.view.DisplaySetting;
import com.cydenex.d33p.R;
import com.cydenex.d33p.data.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper
{
	/**
	 * Returns PARALLAX_BARRIER when the DisplaySetting class can be instantiated, and RED_CYAN
	 * otherwise.
	 */
	public static int display3dMode(Context c){
		if(isSupport3DScreen())
		{
			return Constants.PARALLAX_BARRIER;
		}else {
			return Constants.RED_CYAN;
		}
	}

	public static Bitmap getScaledBitmapByWidth(String filename, int width)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into options and decodes no pixels.
		options.inJustDecodeBounds = true;
		Bitmap b = BitmapFactory.decodeFile(filename, options);

		int scale = 1;
		// Doubles the sample size until the sampled width fits. For outWidth 3000 and width 800
		// the widths go 3000, 1500, 750, giving inSampleSize 4.
		while (true)
		{
			if ((options.outWidth / scale) > width)
			{
				scale = scale * 2;
			}
			else
			{
				break;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		b = BitmapFactory.decodeFile(filename, options);
		return b;
	}

	public static Bitmap getScaledBitmapByMemorySize(String filename, long size)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		File fm = new File(filename);
		try
		{
			InputStream fis = new FileInputStream(fm);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		Bitmap b = BitmapFactory.decodeFile(filename, options);

		int w = options.outWidth;
		int h = options.outHeight;
		int bytesPerPixel = 4; // ARGB_8888 by default

		int scale = 1;
		// Each doubling of scale quarters the estimated bytes. A 4000x3000 image at 4 bytes is
		// 48,000,000; with size 8,000,000 the steps are 48M, 12M and 3M, so inSampleSize is 4.
		while (true)
		{
			if (w * h * bytesPerPixel / (scale) / (scale) > size)
			{
				scale = scale * 2;
			}
			else
			{
				break;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		b = BitmapFactory.decodeFile(filename, options);

		return b;
	}

	public static void sharePhoto(Context context, Photo photo)
	{
		try
		{
			File file = new File(photo.filename);
			InputStream in = new FileInputStream(file);
			// Copies the photo to one fixed path on external storage, overwriting the previous
			// share. The fbphotos directory must already exist, or the open throws and the catch
			// below logs it.
			OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/fbphotos/share");

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/fbphotos/share"));
			shareIntent.setType("image/*");
			context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
		}
		catch (Exception e)
		{
			Log.e("Facebook Photos", "Error sharing photo", e);
		}
	}

	public static void sharePhotoByMail(Context context, Photo photo)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + photo.filename));
		shareIntent.setType("application/");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "d33p for android - my photo converted to 3D!");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "d33p for android - my photo converted to 3D!");
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
	}

	public static void sharePhotoByMail(Activity activity, Context context, String filename)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		shareIntent.setType("application/");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "d33p for android - my photo converted to 3D!");
		shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_content));
		// Started for a result with request code 2, so the calling activity gets onActivityResult
		// when the chosen target returns.
		activity.startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.share)), 2);
	}

	public static void sharePhotoCardByMail(Activity activity, Context context, String filename)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		shareIntent.setType("application/");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_email_subject_with_frameimage));
		shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_email_body_with_frameimage));
		activity.startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.share)), 2);
	}

	public static void sharePhotoToFB(Context c, Bitmap b)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole image is encoded as JPEG at quality 100 in memory and sent as the picture
		// bytes.
		b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();

		Facebook facebook = FacebookUtils.getFacebook(c);
		String key = c.getResources().getString(R.string.fb_appid);
		Bundle params = new Bundle();
		params.putString("message", c.getString(R.string.share_fb_message));
		params.putByteArray("picture", data);
		String album_name = c.getString(R.string.fb_album_name);
		// getAlbum returns null both when no album has this name and when the query fails, and
		// either way an album is created. The id is then looked up again below, because
		// createAlbum returns nothing.
		if (getAlbum(facebook, album_name) == null)
		{
			createAlbum(facebook, album_name);
		}

		try
		{
			// A POST to the path /<album id>/photos uploads the picture into that album; the
			// response is not read.
			facebook.request("/" + getAlbum(facebook, album_name) + "/photos", params, "POST");
			baos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true unless constructing DisplaySetting or setting the stereo format on the given
	 * surface throws. The Error catches cover a missing class or native library, which raise
	 * NoClassDefFoundError or UnsatisfiedLinkError rather than an Exception. RuntimeException must
	 * be caught before Exception, its superclass, or the code would not compile.
	 */
	public static boolean isSupport3DScreen(Surface surface)
	{
		boolean result;
		try
		{
			result = true;
			new DisplaySetting();
			DisplaySetting.setStereoscopic3DFormat(surface, 1);
		}
		catch (RuntimeException re)
		{
			result = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (NoClassDefFoundError e)
		{
			result = false;
		}
		catch (UnsatisfiedLinkError e)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Only tries to construct DisplaySetting, so it checks that the class is present but touches
	 * no surface.
	 */
	public static boolean isSupport3DScreen()
	{
		boolean result;
		try
		{
			result = true;
			new DisplaySetting();
		}
		catch (RuntimeException re)
		{
			re.printStackTrace();
			result = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (NoClassDefFoundError e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static boolean isSupport3DScreen(Context c)
	{
		boolean result;
		try
		{
			result = true;
			// Sets the stereo format on the surface of a new, unattached SurfaceView, calling
			// DisplaySetting only through its static method; any failure gives false.
			SurfaceView v = new SurfaceView(c);
			Surface surface = v.getHolder().getSurface();

			DisplaySetting.setStereoscopic3DFormat(surface, 1);
		}
		catch (RuntimeException re)
		{
			re.printStackTrace();
			result = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (NoClassDefFoundError e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static String getAlbum(Facebook facebook, String album_name)
	{
		JSONArray albums;
		String album_object_id = null;
		try
		{
			// The album name is placed inside quotes in the FQL text. Only the first result is
			// used. An empty result throws at index 0 and, like any other failure, ends in the
			// catch with null returned.
			albums = FacebookUtils.fqlQuery(facebook, "SELECT object_id FROM album WHERE owner=me() AND name='" + album_name + "'");
			Log.i("array2", albums.get(0) + "");
			JSONObject json_obj = albums.getJSONObject(0);
			Log.i("object", json_obj.getString("object_id") + "");
			album_object_id = json_obj.getString("object_id");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return album_object_id;
	}

	public static void createAlbum(Facebook facebook, String album_name)
	{
		Bundle params = new Bundle();
		params.putString("name", album_name);
		try
		{
			// Errors are only printed. The new album's id is not returned, so callers look the
			// album up afterwards.
			facebook.request("me/albums", params, "POST");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first Google account on the device, or null when there is none.
	 */
	public static Account getEmail(Context c)
	{
		Account emailaccount = null;
		AccountManager am = AccountManager.get(c);
		Account accounts = null;
		accounts = getAccount(am);

		if (accounts != null)
		{
			emailaccount = accounts;
		}

		return emailaccount;
	}

	private static Account getAccount(AccountManager manager)
	{
		Account[] accounts = manager.getAccountsByType("com.google");

		Account account = null;

		if (accounts.length > 0)
		{
			account = accounts[0];
		}

		return account;
	}

	/**
	 * @param act
	 * @return vertical pixel density (dpi) of the default display
	 */
	public static int getScreenYDpi(Activity act)
	{
		DisplayMetrics metrics = new DisplayMetrics();

		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float pixels_per_Y_inch = metrics.ydpi;

		// The cast truncates, so 254.7 dpi becomes 254.
		return (int)pixels_per_Y_inch;
	}

	public static Bitmap addWaterMark(Context c, Bitmap bmpImage, int resId, int x)
	{
		InputStream is = c.getResources().openRawResource(resId);
		Bitmap mBitmap = BitmapFactory.decodeStream(is);

		// Creates a new bitmap with the source's size and config. The source is drawn at the
		// origin and the mark at (x, 10), with x in pixels of that bitmap.
		Bitmap result = Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), bmpImage.getConfig());
		Canvas c1 = new Canvas(result);

		c1.drawBitmap(bmpImage, 0f, 0f, null);

		c1.drawBitmap(mBitmap, x, 10f, null);

		// bmpImage is recycled here, so callers must use only the returned bitmap afterwards.
		bmpImage.recycle();
		mBitmap.recycle();
		bmpImage.recycle();
		System.gc();
		return result;
	}

	public static String getRealPathFromURI(Uri uri, Activity mActivity)
	{
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, which is why it is not closed
		// here. The first row's DATA column holds the file path.
		Cursor cursor = mActivity.managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public static String getDate(long date)
	{
		Date _date = new Date(date);
		// Formats epoch milliseconds in the device's default locale and time zone.
		return _date.toLocaleString();
	}

	public static void createNoMedia()
	{
		// Creates an empty file only if it is missing. Its parent directory must exist; otherwise
		// the IOException is printed and nothing is created.
		File f = new File(Constants.NO_MEDIA_PATH, Constants.NO_MEDIA);
		if (!f.exists())
		{
			try
			{
				f.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static boolean isCachedWithFrame(Photo photo)
	{
		// True exactly when the photo has no timestamp; no file or frame is checked.
		if (photo.timestamp == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void setImageOrientation(String filename)
	{
		try
		{
			ExifInterface exif = new ExifInterface(filename);
			// Writes the tag as the string form of ORIENTATION_FLIP_VERTICAL, and saveAttributes
			// rewrites the file's EXIF data in place.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_VERTICAL));
			exif.saveAttributes();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static String getImageOrientation(String filename)
	{
		ExifInterface exif = null;
		try
		{
			exif = new ExifInterface(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null when the file cannot be read or has no orientation tag; otherwise the tag's raw
		// string value.
		String msg = exif == null ? null : exif.getAttribute(ExifInterface.TAG_ORIENTATION);

		return msg;
	}

	public static void GALOG(String msg)
	{
		Log.d("Google Analytics", msg);
	}
}
