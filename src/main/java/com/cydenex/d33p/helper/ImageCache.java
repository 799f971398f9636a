/*
 * Keeps decoded bitmaps in one static map of soft references, keyed by a photo id, the id plus
 * "/big", a URL or a file path, so repeated requests skip the network and disk. Each getter
 * follows the same path: if the key is missing or its bitmap has been reclaimed, it loads the
 * image, stores it, then reads it back from the map. The two id-based getters first run a query
 * through FacebookUtils to find the image URL. An exception while loading stores a stock Android
 * close icon under the key instead, so later calls get that icon rather than retrying.
 */
package com.cydenex.d33p.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ImageCache {

	/**
	 * Shared by every getter and every caller. A SoftReference lets the system reclaim bitmaps
	 * under memory pressure; the entry then stays in the map but yields null, and the next request
	 * reloads it.
	 */
	private static Map<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
	
	public static Bitmap getBitmapByPID (Context mContext, String pid) {
				
		// Both checks are needed: containsKey covers first use, and the get() null test covers an
		// entry whose bitmap was reclaimed.
		if (!mCache.containsKey(pid) || mCache.get(pid).get() == null) {
			
			Log.d("Facebook Photos", "Not in cache, loading...: " + pid);
			
			try {
				
		        String query = "SELECT src FROM photo WHERE pid=\""+pid+"\"";
		        
		        JSONArray photos = FacebookUtils.fqlQuery(FacebookUtils.getFacebook(mContext), query);
		        			        
		        // An empty result returns null before anything is stored, so the next call for
		        // this id queries again.
		        if (photos.length() == 0) return null;

		        String src = photos.getJSONObject(0).getString("src");

				InputStream in = new URL(src).openStream();
				// If decodeStream cannot read the data it yields null; that null is stored, the
				// method returns null, and the next call sees an empty entry and downloads again.
				mCache.put(pid, new SoftReference<Bitmap>(BitmapFactory.decodeStream(in)));
				in.close();
			}
			catch (Exception e) {
				
				Log.e("Facebook Photos", "Error loading image", e);
				
				// The fallback icon is cached under the requested key, so a failed load keeps
				// returning the icon until its reference is cleared.
				mCache.put(pid, new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_close_clear_cancel)));
			}			
		}
		else {
		
			Log.d("Facebook Photos", "Returning from cache: " + pid);
		}
		
		return mCache.get(pid).get();	
	}
	
	public static Bitmap getBigBitmapByPID (Context mContext, String pid) {
		
		// The large version has its own key, so it never answers for the small one or the reverse.
		String key = pid + "/big";
		if (!mCache.containsKey(key) || mCache.get(key).get() == null) {
			
			Log.d("Facebook Photos", "Not in cache, loading...: " + pid);
			
			try {
				
		        // Same flow as getBitmapByPID but reads the src_big column.
		        String query = "SELECT src_big FROM photo WHERE pid=\""+pid+"\"";
		        
		        JSONArray photos = FacebookUtils.fqlQuery(FacebookUtils.getFacebook(mContext), query);
		        			        
		        if (photos.length() == 0) return null;

		        String src_big = photos.getJSONObject(0).getString("src_big");

				InputStream in = new URL(src_big).openStream();
				mCache.put(key, new SoftReference<Bitmap>(BitmapFactory.decodeStream(in)));
				in.close();
			}
			catch (Exception e) {
				
				Log.e("Facebook Photos", "Error loading image", e);
				
				mCache.put(key, new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_close_clear_cancel)));
			}			
		}
		else {
		
			Log.d("Facebook Photos", "Returning from cache: " + pid);
		}
		
		return mCache.get(key).get();	
	}
	
	public static Bitmap getBitmapByURL (Context mContext, String url) {
		
		if (!mCache.containsKey(url) || mCache.get(url).get() == null) {
			
			Log.d("Facebook Photos", "Not in cache, loading...: " + url);
			
			try {
				
				InputStream in = new URL(url).openStream();
				mCache.put(url, new SoftReference<Bitmap>(BitmapFactory.decodeStream(in)));
				in.close();
			}
			catch (Exception e) {
				
				Log.e("Facebook Photos", "Error loading image", e);
				
				mCache.put(url, new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_close_clear_cancel)));
			}			
		}
		else {
		
			Log.d("Facebook Photos", "Returning from cache: " + url);
		}
		
		return mCache.get(url).get();	
	}

	public static Bitmap getBitmapByDB (Context mContext, String filename) {
		
		if (!mCache.containsKey(filename) || mCache.get(filename).get() == null) {
			
			Log.d("Facebook Photos", "Not in cache, loading...: " + filename);
			
			try {
				
				mCache.put(filename, new SoftReference<Bitmap>(BitmapFactory.decodeFile(filename)));
			}
			catch (Exception e) {
				
				Log.e("Facebook Photos", "Error loading image", e);
				
				mCache.put(filename, new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_close_clear_cancel)));
			}			
		}
		else {
		
			Log.d("Facebook Photos", "Returning from cache: " + filename);
		}
		
		return mCache.get(filename).get();	
	}
	
	/**
	 * Uses the same path key as getBitmapByDB, so whichever of the two loads a path first decides
	 * for both whether the cached bitmap is full size or downsampled.
	 */
	public static Bitmap getBitmapByFile (Context mContext, String filename) {
		
		if (!mCache.containsKey(filename) || mCache.get(filename).get() == null) {
			
			Log.d("Facebook Photos", "Not in cache, loading...: " + filename);
			
			try {
				FileInputStream fis = new FileInputStream(filename);

				// Downsample to reduce memory use
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 3;
				mCache.put(filename, new SoftReference<Bitmap>(BitmapFactory.decodeStream(fis, null, opt)));
				fis.close();
			}
			catch (Exception e) {
				
				Log.e("Facebook Photos", "Error loading image", e);
				
				mCache.put(filename, new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_close_clear_cancel)));
			}			
		}
		else {
		
			Log.d("Facebook Photos", "Returning from cache: " + filename);
		}
		
		return mCache.get(filename).get();	
	}
	
}
