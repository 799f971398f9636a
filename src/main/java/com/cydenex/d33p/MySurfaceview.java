package com.cydenex.d33p;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.htc.view.DisplaySetting;
import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.Helper;

/**
 * This class is responsible to draw bitmap to the surface view
 */
class MySurfaceview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Draws a bitmap on this surface. It switches to side-by-side stereoscopic 3D where the
	 * device's DisplaySetting class works, and falls back to an anaglyph otherwise.
	 */
	private final String TAG = MySurfaceview.class.getSimpleName();
	private SurfaceHolder holder;

	private Surface surface;
	private Canvas canvas;
	private Photo mPhoto;
	private Bitmap bitmap2D, bitmap, red_cyan;
	private boolean display2D;
	/**
	 * Starts true and becomes false once any DisplaySetting call fails.
	 */
	boolean s3DAvailable = true;

	public MySurfaceview(Context context, Bitmap b) {
		super(context);
		this.holder = getHolder();
		this.holder.setFormat(PixelFormat.RGBA_8888);

		this.holder.addCallback(this);

		this.surface = this.holder.getSurface();
		this.bitmap = b;
	}
	
	public MySurfaceview(Context context, Photo p) {
		super(context);
		this.holder = getHolder();
		this.holder.setFormat(PixelFormat.RGBA_8888);

		this.holder.addCallback(this);

		this.surface = this.holder.getSurface();
		mPhoto = p;
	}

	/**
	 * An overridden method that uses 2 Bitmap images to make the called Bitmap
	 * one image
	 * 
	 * @param left_bitmap
	 *            The left eye Bitmap image
	 * @param right_bitmap
	 *            The right eye Bitmap image
	 */
	public void setBitmap(Bitmap left_bitmap, Bitmap right_bitmap) {
		// Merges the left and right images into the drawn bitmap and keeps a 2D version in
		// bitmap2D.
		this.bitmap = BitmapUtils.CombinedBitmap(left_bitmap, right_bitmap);
		this.bitmap2D = BitmapUtils.create2DBitmap(bitmap);
	}
	
	public void setBitmap(Bitmap b){
		this.bitmap = b;
	}

	/**
	 * Switches the surface to stereoscopic 3D format if available and draws
	 * the bitmap onto it
	 * 
	 * @param holder
	 *            The surface holder
	 * @param format
	 *            The new pixel format
	 * @param width
	 *            The new surface width
	 * @param height
	 *            The new surface height
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// status stays true when DisplaySetting throws, so the fallback path still draws.
		boolean status = true;
		Log.i("get Orientation", "" + getResources().getConfiguration().orientation);
		try {
			// 1: side-by-side stereoscopic 3D mode
			status = DisplaySetting.setStereoscopic3DFormat(surface, 1);

		} catch (NoClassDefFoundError e) {
			
			Log.i("tag", "" + e);
			s3DAvailable = false;
		} catch (UnsatisfiedLinkError e) {
			
			Log.i("tag", "" + e);
			s3DAvailable = false;
		} catch (RuntimeException e) {
			
			Log.i("tag", "" + e);
			s3DAvailable = false;
		}
		
		Log.i("tag", "return value:" + status);
		// If the device explicitly refuses the 3D format, nothing is drawn.
		if (!status) {
			Log.i("tag", "S3D format not supported");
		} else {
			canvas = holder.lockCanvas();

			
			// Converted once: a later surface change draws the red-cyan picture already made.
			if (!s3DAvailable && red_cyan == null){
				try {
					// On OutOfMemoryError, bitmap keeps its previous image and is drawn unchanged.
					red_cyan = BitmapUtils.createAnaglyphBitmapToOneImage(bitmap);
					bitmap = red_cyan;
				} catch (java.lang.OutOfMemoryError e) {
					Toast.makeText(getContext(), "Please clear the recent photo!",
							Toast.LENGTH_LONG).show();
				}
			}
			
			//center and draw the view
			if(!Helper.isSupport3DScreen()){
				centerAndDrawBitmap(width, height);
			}else{
				canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
				// x and y record the left/top of the drawn rect, and width and height record its
				// right/bottom edges, not its size.
				x=0;
				y=0;
				this.width=width;
				this.height=height;
			}
			holder.unlockCanvasAndPost(canvas);

		}

	}
	
	private int x,y;
	int width,height;
	/**
	 * center the view and draw it
	 * <p>used for 2D settings
	 * @param width
	 * @param height
	 */
	private void centerAndDrawBitmap(int width, int height){
		// Scales the bitmap to the surface height and centres it horizontally. For example, a
		// 400x800 bitmap on a 480x600 surface gives w=300 and p=90, so the rect is 90,0-390,600.
		if (bitmap.getHeight() > height) {
			int w = (bitmap.getWidth() * height) / bitmap.getHeight();
			int p = (width - w) / 2;

			canvas.drawBitmap(bitmap, null, new Rect(0 + p, 0, w + p, height),
					null);
			x=0+p;
			y=0;
			this.width=w+p;
			this.height=height;
		} else if (bitmap.getWidth() > width) {
			// Scales the bitmap to the surface width and centres it vertically. For example, a
			// 960x300 bitmap on a 480x600 surface gives h=150 and p=225, so the rect is
			// 0,225-480,375.
			int h = (bitmap.getHeight() * width) / bitmap.getWidth();
			int p = (height - h) / 2;
			canvas.drawBitmap(bitmap, null, new Rect(0, 0 + p, width, h + p),
					null);
			x=0;
			y=0+p;
			this.width = width;
			this.height = h+p;
		} else if (bitmap.getWidth() < width && bitmap.getHeight() < height) {
			int m = (width - bitmap.getWidth()) / 2;
			int n = (height - bitmap.getHeight()) / 2;
			canvas.drawBitmap(bitmap, null, new Rect(0 + m, 0 + n,
					bitmap.getWidth() + m, bitmap.getHeight() + n), null);
			x=0+m;
			y=0+n;
			this.width=bitmap.getWidth() + m;
			this.height=bitmap.getHeight() + n;
		} else if (bitmap.getWidth() == width && bitmap.getHeight() < height) {
			int n = (height - bitmap.getHeight()) / 2;
			canvas.drawBitmap(bitmap, null, new Rect(0, 0 + n, width,
					bitmap.getHeight() + n), null);
			x=0;
			y=0+n;
			this.width = width;
			this.height = bitmap.getHeight() + n;
		} else if (bitmap.getHeight() == height && bitmap.getWidth() < width) {
			int m = (width - bitmap.getWidth()) / 2;
			canvas.drawBitmap(bitmap, null,
					new Rect(0 + m, 0, bitmap.getWidth() + m, height), null);
			x=0+m;
			y=0;
			this.width = bitmap.getWidth() + m;
			this.height=height;
		}else{
			x=0;
			y=0;
			this.width = width;
			this.height = height;
		}
		
		// Draws again using the recorded rect. In the branches above this repeats the same draw;
		// in the last branch it is the only draw.
		canvas.drawBitmap(bitmap, null, new Rect(this.x, this.y, this.width, this.height), null);
		
	}

	/**
	 * Drawing happens in surfaceChanged, once the size is known.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Puts the display back into 2D mode. Errors are ignored on devices without the DisplaySetting
	 * class.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// 0: back to mono (2D) mode
			DisplaySetting.setStereoscopic3DFormat(surface, 0);
		}catch (NoClassDefFoundError e) {
			
		}catch (UnsatisfiedLinkError e) {
			
		}catch (RuntimeException e) {
			
		}
		
	}

	/**
	 * All touches are consumed here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public Surface getSurface() {
		return surface;
	}

}
