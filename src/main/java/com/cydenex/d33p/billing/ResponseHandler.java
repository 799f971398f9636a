/*
 * Holds the one registered observer and forwards the store's answers to it, or drops them when
 * none is registered. Purchase answers are first written to a PurchaseDatabase. The observer then
 * receives the number of purchased orders for that product, including the order just recorded.
 */
package com.cydenex.d33p.billing;

import android.content.Context;

import com.cydenex.d33p.billing.BillingService.RequestPurchase;
import com.cydenex.d33p.billing.Consts.PurchaseState;
import com.cydenex.d33p.billing.Consts.ResponseCode;

/**
 * Hands the store's answers to the registered observer, recording purchases on the way.
 */
public class ResponseHandler {

	/**
	 * register replaces any earlier observer. Every access goes through the class lock.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * Records the purchase state change, then tells the observer with the quantity of that item
	 * now owned.
	 */
	static void purchaseResponse(Context context, PurchaseState purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		// The database is opened and closed for each answer. The write happens outside the class
		// lock, and only the read of the observer takes the lock.
		PurchaseDatabase db = new PurchaseDatabase(context);
		int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
						developerPayload);
			}
		}
	}
}
