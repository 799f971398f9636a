/*
 * Keeps the purchase history in a SQLite table, purchase.db, created on first use. Each answer
 * replaces its order's row, and the call then counts the orders of the same product still in the
 * purchased state. ResponseHandler opens one of these for each answer and closes it afterwards.
 */
package com.cydenex.d33p.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydenex.d33p.billing.Consts.PurchaseState;

/**
 * The purchase history: one row per order, holding the order's latest state.
 */
public class PurchaseDatabase {

	private final SQLiteOpenHelper mHelper;

	public PurchaseDatabase(Context context) {
		mHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// order_id is the primary key, so a later state for the same order replaces its
				// row instead of adding one.
				db.execSQL("CREATE TABLE history (order_id TEXT PRIMARY KEY, product_id TEXT, state INTEGER, "
						+ "purchase_time INTEGER, developer_payload TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Records the order's new state and returns how many orders of that product stand purchased.
	 */
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState state,
			long purchaseTime, String developerPayload) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("order_id", orderId);
		values.put("product_id", productId);
		values.put("state", state.ordinal());
		values.put("purchase_time", purchaseTime);
		values.put("developer_payload", developerPayload);
		// For example, orders A and B of one product in the purchased state count 2. A refund of A
		// overwrites A's row, and the count drops to 1.
		db.replace("history", null, values);
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM history WHERE product_id = ? AND state = ?",
				new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) });
		c.moveToFirst();
		// COUNT always yields exactly one row, so moveToFirst finds it, even when no order
		// matches.
		int quantity = c.getInt(0);
		c.close();
		return quantity;
	}

	public void close() {
		mHelper.close();
	}
}
