/*
 * Turns one picture into a stereo pair and an anaglyph in five steps. PreProcessing copies the
 * Bitmap's pixels onto a canvas. Analysis, PostProcessing, Rendering and LR2Ana then run native
 * routines on arrays held in fields. mStep records the last step finished, and runUpTo runs
 * whatever steps are missing. Because of this, any getter may be called right after PreProcessing
 * and gets a complete result. Every output is width by height pixels, except the side-by-side
 * pair, which is twice as wide.
 */
package com.cydenex.d33p;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * The 2D-to-3D conversion engine that DIP drives. The pixel work is done in C, in the native
 * library "d33p" (src/main/jni); this side only moves pixels between Bitmaps and arrays. Pixels
 * are Android colour ints (0xAARRGGBB), the form Bitmap.createBitmap reads for every pixel format
 * the callers ask for. A step that is asked for before the steps it needs runs them first.
 */
public class Algo {

	/** Anaglyph colour schemes: the colour channels the left eye sees; the right eye sees the others. */
	public enum ColorMode {
		/**
		 * The value is a channel mask in the 0xAARRGGBB layout, passed as is to the native
		 * anaglyph routine.
		 */
		RedCyan(0x00FF0000);

		private final int leftChannels;

		private ColorMode(int leftChannels) {
			this.leftChannels = leftChannels;
		}
	}

	/**
	 * These values must rise in pipeline order, because runUpTo compares them with less-than and
	 * greater-or-equal.
	 */
	private static final int PREPROCESSED = 1, ANALYSED = 2, SMOOTHED = 3, RENDERED = 4, ANAGLYPH = 5;

	/**
	 * 0 means nothing is done yet. PreProcessing must be the first call, since runUpTo cannot run
	 * it: it needs the Bitmap.
	 */
	private int mStep = 0;
	private int mWidth, mHeight, mDeep, mDpi;
	private int[] mCanvas, mLeft, mRight, mAnaglyph;
	private float[] mDepth;

	private static native void preProcess(int[] image, int rows, int cols, int[] canvas, int width, int height);

	private static native void analyse(int[] canvas, int width, int height, float[] depth);

	private static native void smooth(float[] depth, int width, int height);

	private static native void render(int[] canvas, float[] depth, int width, int height, int maxDisparity,
			int[] left, int[] right);

	private static native void anaglyph(int[] left, int[] right, int width, int height, int offset,
			int leftChannels, int[] output);

	/**
	 * Puts the picture (rows x cols) in the middle of a black dstWidth x dstHeight canvas, or on a
	 * canvas of its own size when either is not above zero. deep is the strongest disparity in
	 * tenths of a millimetre on a screen of dpi dots per inch.
	 */
	public void PreProcessing(Context context, Bitmap image, int rows, int cols, int dstWidth, int dstHeight,
			int deep, int dpi) {
		boolean padded = dstWidth > 0 && dstHeight > 0;
		// For example, dstWidth 800 and dstHeight 480 give an 800x480 canvas. If dstWidth is 0,
		// the canvas is cols x rows.
		mWidth = padded ? dstWidth : cols;
		mHeight = padded ? dstHeight : rows;
		int[] pixels = new int[rows * cols];
		// The stride is cols, so the Bitmap must be at least cols wide and rows high.
		image.getPixels(pixels, 0, cols, 0, 0, cols, rows);
		mCanvas = new int[mWidth * mHeight];
		preProcess(pixels, rows, cols, mCanvas, mWidth, mHeight);
		mDeep = deep;
		mDpi = dpi;
		mStep = PREPROCESSED;
	}

	/**
	 * Each check runs a step only when it is still undone and the target needs it. From
	 * PREPROCESSED to RENDERED this runs Analysis, PostProcessing and Rendering in that order.
	 * Their own runUpTo calls then find their prerequisites already done.
	 */
	private void runUpTo(int step) {
		if (mStep < ANALYSED && step >= ANALYSED) {
			Analysis();
		}
		if (mStep < SMOOTHED && step >= SMOOTHED) {
			PostProcessing();
		}
		if (mStep < RENDERED && step >= RENDERED) {
			Rendering();
		}
		if (mStep < ANAGLYPH && step >= ANAGLYPH) {
			// Steps filled in here always use red-cyan with no offset.
			LR2Ana(ColorMode.RedCyan);
		}
	}

	/** Estimates each pixel's depth (0 far, 1 near). */
	public void Analysis() {
		mDepth = new float[mWidth * mHeight];
		analyse(mCanvas, mWidth, mHeight, mDepth);
		mStep = ANALYSED;
	}

	/** Smooths the depth map. */
	public void PostProcessing() {
		// A step called directly runs again even when it is already done, and it lowers mStep.
		// Calling PostProcessing after Rendering smooths the depth a second time, and the next
		// getter renders again.
		runUpTo(ANALYSED);
		smooth(mDepth, mWidth, mHeight);
		mStep = SMOOTHED;
	}

	/** Builds the left and right views. */
	public void Rendering() {
		runUpTo(SMOOTHED);
		mLeft = new int[mWidth * mHeight];
		mRight = new int[mWidth * mHeight];
		// Converts the depth from tenths of a millimetre to pixels. deep 20 on a 160 dpi screen
		// gives 20 * 160 / 254 = 12 pixels, the integer division dropping the fraction.
		render(mCanvas, mDepth, mWidth, mHeight, mDeep * mDpi / 254, mLeft, mRight);
		mStep = RENDERED;
	}

	public void LR2Ana(ColorMode colorMode) {
		LR2Ana(0, colorMode);
	}

	/** Composes the anaglyph, the right view moved offset pixels to the right. */
	public void LR2Ana(int offset, ColorMode colorMode) {
		runUpTo(RENDERED);
		// A new array on each call, so an anaglyph returned earlier is left unchanged.
		mAnaglyph = new int[mWidth * mHeight];
		anaglyph(mLeft, mRight, mWidth, mHeight, offset, colorMode.leftChannels, mAnaglyph);
		mStep = ANAGLYPH;
	}

	public int GetOutputWidth() {
		return mWidth;
	}

	public int GetOutputHeight() {
		return mHeight;
	}

	public int[] GetLeftImgData(ImageRGB.PixelFormat pixelFormat) {
		runUpTo(RENDERED);
		return mLeft;
	}

	public int[] GetRightImgData(ImageRGB.PixelFormat pixelFormat) {
		runUpTo(RENDERED);
		return mRight;
	}

	/** The side-by-side pair, 2 * width x height. */
	public int[] GetConvertImgData(ImageRGB.PixelFormat pixelFormat) {
		runUpTo(RENDERED);
		int[] pair = new int[2 * mWidth * mHeight];
		for (int row = 0; row < mHeight; row++) {
			// Each output row holds the left row and then the right row. With width 3, row 1 of
			// the left view starts at 6 and row 1 of the right view starts at 9.
			System.arraycopy(mLeft, row * mWidth, pair, 2 * row * mWidth, mWidth);
			System.arraycopy(mRight, row * mWidth, pair, (2 * row + 1) * mWidth, mWidth);
		}
		return pair;
	}

	public int[] GetOutputImgDataOfInt(ImageRGB.PixelFormat pixelFormat) {
		runUpTo(ANAGLYPH);
		// If an anaglyph already exists, it is returned as the last LR2Ana made it, whatever its
		// offset and mode.
		return mAnaglyph;
	}

	/** The anaglyph as PNG bytes. */
	public byte[] GetOutputImgData(ImageRGB.PixelFormat pixelFormat) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect.
		outputImage().compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	public Bitmap outputImage() {
		return Bitmap.createBitmap(GetOutputImgDataOfInt(null), mWidth, mHeight, Bitmap.Config.ARGB_8888);
	}
}
