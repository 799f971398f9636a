/*
 * Stores a grid of byte values in one row-major array, addressed by 1-based row and column, and
 * sums its cells as int or double.
 */
package com.cydenex.d33p;

import android.util.Log;

public class Map {
	public int mRowSize;
	public int mColSize;
	private byte[] mTypePtr;

	public Map(int mRowSize, int mColSize) {
		this.mRowSize = mRowSize;
		this.mColSize = mColSize;
		mTypePtr = new byte[mRowSize*mColSize];
	}
	public Map(int mRowSize, int mColSize, byte[] initDataPtr) {
		this.mRowSize = mRowSize;
		this.mColSize = mColSize;
		mTypePtr = new byte[mRowSize*mColSize];
		// A one-element array fills every cell with that value, and any other array is cloned as
		// given.
		if(initDataPtr.length == 1) {
			for(int i = 0; (i < (mRowSize*mColSize)); i++) {
				mTypePtr[i] = initDataPtr[0];
			}
		} else {
			mTypePtr = initDataPtr.clone();
		}
	}
	public Map(Map originalMap) {
		// A null source gives a 0 by 0 map with no array, and the loops below then run zero times.
		if(originalMap == null) {
			mRowSize = 0;
			mColSize = 0;
			mTypePtr = null;
		} else {
			mRowSize = originalMap.mRowSize;
			mColSize = originalMap.mColSize;
			
			mTypePtr = originalMap.mTypePtr.clone();
		}
	}
	/**
	 * Converts 1-based coordinates to an array offset: with 3 columns, row 2 column 1 gives
	 * (2-1)*3+1-1 = 3.
	 */
	protected int RC2Index(int row,int col) {
		return (row-1)*mColSize+col-1;
	}
	public byte DataAt(int row, int col) {
		// Out-of-range coordinates are logged and yield -1 instead of throwing.
		if((row > mRowSize) || (row <= 0) || (col > mColSize) || (col <= 0)) {
			Log.e("Map.java", "Error in accessing Data output the bound");
			Log.e("Map.java", "Row: " + row +  "Col: " + col);
			return -1;
		} else {
			return mTypePtr[RC2Index(row,col)];
		}		
	}

	public void PrintOutMap() {
		Log.d("Map.java","\n");
		for(int i = 1; i <= mRowSize; i++) {
			String str = "";
			for(int j = 1; j <= mColSize; j++) {
				str += DataAt(i,j) + " ";
			}
			str += "\n";
			Log.d("Map.java", str);
		}		
	}
	
	public int SumOfIntMap() {
		int count = 0;
		for(int i = 1; i <= mRowSize; i++) {			
			for(int j = 1; j <= mColSize; j++) {				
				count = count + DataAt(i, j);
			}
		}
		return count;
	}
	/**
	 * Adds the values of column col over every row; an invalid col adds -1 per row, so 3 rows give
	 * -3.
	 */
	public int SumOfIntRows(int col) {
		int count = 0;
		for(int i = 1;i <= mRowSize; i++) {
			count += DataAt(i, col);
		}
		return count;
	}
	public double SumOfDoubleMap() {
		double count = 0;
		for(int i = 1; i <= mRowSize; i++) {			
			for(int j = 1; j <= mColSize; j++) {				
				count = count + DataAt(i, j);
			}
		}
		return count;		
	}
	public double SumOfDoubleRows(int col) {
		double count = 0;
		for(int j = 1;j <= mRowSize; j++) {
			count += DataAt(j, col);
		}
		return count;		
	}
}
