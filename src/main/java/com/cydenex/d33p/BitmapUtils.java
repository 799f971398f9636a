/*
 * Turns a side-by-side stereo image, with the left view in the left half and the right view in the
 * right half, into other forms, and joins two views into such an image. The converting methods
 * split the source at width / 2 and build their results in new bitmaps without changing the
 * source. The anaglyph methods free their intermediate halves themselves. CombinedBitmap instead
 * recycles both of its inputs, so callers must not use them after the call.
 */
package com.cydenex.d33p;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * The class contains some utils to handle Bitmaps
 */
public class BitmapUtils {
    /**
     * Take the left half of a side-by-side image and stretch it to full width to create a 2D bitmap.
     *
     * @param bmpOriginal The original bitmap
     */
    public static Bitmap create2DBitmap(Bitmap bmpOriginal) {
        // Example: a 1600 x 600 source crops to its 800 x 600 left half. The 2 x horizontal scale,
        // filtered because of the true flag, brings that back to 1600 x 600. An odd width such as
        // 1601 gives 1600.
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        float scaleWidth = 2;
        float scaleHeight = 1;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // A source narrower than 2 pixels gives a crop width of 0, which createBitmap rejects with
        // an exception.
        Bitmap BMPLeftImage = Bitmap.createBitmap(
                bmpOriginal, 0, 0, width / 2, height, matrix, true);

        return BMPLeftImage;
    }


    /**
     * Create anaglyph bitmap
     *
     * @param bmpOriginal   The original bitmap
     */
    public static Bitmap createAnaglyphBitmap(Bitmap bmpOriginal) {


        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        float scaleWidth = 2;
        float scaleHeight = 1;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        //crop the left image and right image
        Bitmap BMPLeftImage = Bitmap.createBitmap(
                bmpOriginal, 0, 0, width / 2,
                height, matrix, true);
        // Both halves are stretched to full width, so each can cover the whole destination.
        Bitmap BMPRightImage = Bitmap.createBitmap(
                bmpOriginal, width / 2, 0, width / 2,
                height, matrix, true);


        //create anaglyph bitmap with left image and right image
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Drawing with SCREEN onto black keeps each layer's colour unchanged, so the black base
        // lets the two layers combine channel by channel.
        Bitmap bmpDest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpDest.eraseColor(Color.BLACK);
        Paint paint1 = new Paint();
        paint1.setShader(new BitmapShader(BMPLeftImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // MULTIPLY by (200, 0, 0) keeps only red, scaled by 200/255. For example, a white left
        // pixel becomes (200, 0, 0).
        paint1.setColorFilter(new PorterDuffColorFilter(Color.rgb(200, 0, 0), PorterDuff.Mode.MULTIPLY));
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        Paint paint2 = new Paint();
        paint2.setShader(new BitmapShader(BMPRightImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The right view keeps only green and blue. Because the two layers share no channel, white
        // in both views gives (200, 200, 200).
        paint2.setColorFilter(new PorterDuffColorFilter(Color.rgb(0, 200, 200), PorterDuff.Mode.MULTIPLY));
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        Canvas canvas = new Canvas(bmpDest);
        // The CLAMP shaders repeat edge pixels. This fills the last column when an odd width
        // leaves the stretched halves one pixel short.
        canvas.drawRect(0, 0, width, height, paint1);
        canvas.drawRect(0, 0, width, height, paint2);


        // The halves are needed only for the two draws, so they are freed here rather than left
        // for garbage collection.
        if(!BMPLeftImage.isRecycled()){
            BMPLeftImage.recycle();
        }
        if(!BMPRightImage.isRecycled()){
            BMPRightImage.recycle();
        }

        return bmpDest;

    }

    /**
     * Create anaglyph bitmap which is in the shape of one image
     *
     * @param bmpOriginal   The original bitmap
     */
    public static Bitmap createAnaglyphBitmapToOneImage(Bitmap bmpOriginal) {
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        // A scale of 1 keeps the halves at their cropped size, which matches the half-width
        // destination.
        float scaleWidth = 1;
        float scaleHeight = 1;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        //crop the left image and right image
        Bitmap BMPLeftImage = Bitmap.createBitmap(
                bmpOriginal, 0, 0, width / 2,
                height, matrix, true);
        Bitmap BMPRightImage = Bitmap.createBitmap(
                bmpOriginal, width / 2, 0, width / 2,
                height, matrix, true);


        //create anaglyph bitmap with left image and right image
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmpDest = Bitmap.createBitmap(width/2, height, Bitmap.Config.ARGB_8888);
        bmpDest.eraseColor(Color.BLACK);
        Paint paint1 = new Paint();
        paint1.setShader(new BitmapShader(BMPLeftImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint1.setColorFilter(new PorterDuffColorFilter(Color.rgb(200, 0, 0), PorterDuff.Mode.MULTIPLY));
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        Paint paint2 = new Paint();
        paint2.setShader(new BitmapShader(BMPRightImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint2.setColorFilter(new PorterDuffColorFilter(Color.rgb(0, 200, 200), PorterDuff.Mode.MULTIPLY));
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        Canvas canvas = new Canvas(bmpDest);
        // The canvas clips to the width / 2 bitmap, so drawing across the full width paints only
        // that area. For example, a 1600 x 600 source gives an 800 x 600 result.
        canvas.drawRect(0, 0, width, height, paint1);
        canvas.drawRect(0, 0, width, height, paint2);


        if(!BMPLeftImage.isRecycled()){
            BMPLeftImage.recycle();
        }
        if(!BMPRightImage.isRecycled()){
            BMPRightImage.recycle();
        }

        return bmpDest;
    }

    public static Bitmap CombinedBitmap(Bitmap b1, Bitmap b2) {
        // The result is sized from b1 alone: twice its width and the same height. b2 is drawn at x
        // equal to b1's width, and any part of it beyond those bounds is clipped.
        int width = b1.getWidth() * 2;
        int height = b1.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, b1.getConfig());

        Canvas cv = new Canvas(result);
        cv.drawBitmap(b1, 0, 0, null);
        cv.drawBitmap(b2, b1.getWidth(), 0, null);
        // Both inputs are unusable after this call. System.gc only requests a collection.
        b1.recycle();
        b2.recycle();
        System.gc();
        return result;
    }
}
