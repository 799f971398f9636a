/*
 * Holds an image of mRowSize by mColSize as three parallel Map planes. It is built either from a
 * size and initial bytes, or by building each plane from the matching plane of another Image. The
 * no-argument constructor leaves all three planes null.
 */
package com.cydenex.d33p;

public class Image {

    public int mRowSize;
    public int mColSize;

    protected Map mMap1;
    protected Map mMap2;
    protected Map mMap3;

    public Image() {
        mRowSize = 0;
        mColSize = 0;
        mMap1 = null;
        mMap2 = null;
        mMap3 = null;
    }

    public Image(int row, int col, byte[] initValue) {
        Initialize(row, col, initValue);
    }

    public Image(Image copyImage) {
        Initialize(copyImage);
    }

    /**
     * Turns a 1-based row and column into a row-major 0-based index: with mColSize 4, row 2 column
     * 3 gives (2-1)*4+3-1 = 6.
     */
    protected int RC2Index(int x, int y) {
        return (x - 1) * mColSize + y - 1;
    }

    protected void Initialize(int row, int col, byte[] initValue) {
        mRowSize = row;
        mColSize = col;
        mMap1 = new Map(row, col, initValue);
        mMap2 = new Map(row, col, initValue);
        mMap3 = new Map(row, col, initValue);
    }

    protected void Initialize(Image copyImage) {
        mRowSize = copyImage.mRowSize;
        mColSize = copyImage.mColSize;
        mMap1 = new Map(copyImage.mMap1);
        mMap2 = new Map(copyImage.mMap2);
        mMap3 = new Map(copyImage.mMap3);
    }
}
