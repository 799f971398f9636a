package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for the store's in-app billing service, which can't be had here. It answers that
 * billing is supported and answers every purchase unpaid: the user did not pay, so the answer
 * is RESULT_USER_CANCELED (1) with no purchase state. Only a test's own call to
 * answerNextPurchasePaid() makes it answer the next purchase as paid, with purchase state
 * PURCHASED (0) for the requested item.
 */
public class MarketBillingService {

	private static final String TAG = "MarketBillingService";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;

	private static boolean sNextPurchasePaid = false;
	private static int sOrders = 0;

	/** For tests only: the next purchase request is answered as paid. */
	public static synchronized void answerNextPurchasePaid() {
		sNextPurchasePaid = true;
	}

	/**
	 * Answers at once in the returned Bundle. The Market's billing service instead answers
	 * REQUEST_PURCHASE with a PendingIntent and reports the purchase later by broadcast.
	 */
	public static synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null) {
			if (sNextPurchasePaid) {
				sNextPurchasePaid = false;
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putInt("PURCHASE_STATE", PURCHASED);
				response.putString("ORDER_ID", "order-" + (++sOrders) + "-" + System.currentTimeMillis());
				response.putLong("PURCHASE_TIME", System.currentTimeMillis());
			} else {
				response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			}
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		Log.d(TAG, method + " " + request.getString("ITEM_ID") + " -> " + response);
		return response;
	}
}
