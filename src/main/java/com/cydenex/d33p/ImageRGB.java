/*
 * Reads red, green and blue at a row and column from the first, second and third inherited planes
 * respectively.
 */
package com.cydenex.d33p;

public class ImageRGB extends Image {
    /**
     * Each format carries an int code stored in pixelFormat.
     */
    public static enum PixelFormat {
        PixelFormatRGB(311),
        PixelFormatBGR(312),
        PixelFormatRGBA(411),
        PixelFormatARGB(412);

        private final int pixelFormat;

        private PixelFormat(int value) {
            pixelFormat = value;
        }
    }

    public byte R(int row, int col) {
        return mMap1.DataAt(row, col);
    }

    public byte G(int row, int col) {
        return mMap2.DataAt(row, col);
    }

    public byte B(int row, int col) {
        return mMap3.DataAt(row, col);
    }
}
