/*
 * An abstract receiver that the activity extends to hear the store's answers. ResponseHandler
 * calls the package-private post methods from whatever thread the request ran on. Each of them
 * wraps its arguments in a Runnable and posts it to the handler. The matching on* method then runs
 * on the handler's thread, provided the activity is not finishing.
 */
package com.cydenex.d33p.billing;

import android.app.Activity;
import android.os.Handler;

import com.cydenex.d33p.billing.BillingService.RequestPurchase;
import com.cydenex.d33p.billing.BillingService.RestoreTransactions;
import com.cydenex.d33p.billing.Consts.PurchaseState;
import com.cydenex.d33p.billing.Consts.ResponseCode;

/**
 * Receives the store's answers. ResponseHandler calls the post methods from any thread; each
 * answer reaches its on* method on the UI thread, through the handler.
 */
public abstract class PurchaseObserver {

	private final Activity mActivity;
	/**
	 * The thread the answers reach depends on this handler's looper.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	/** Answers that come after the activity is gone are dropped. */
	private void post(Runnable answer) {
		// Once the activity is finishing, answers are dropped, so no on* method runs against an
		// activity that is going away.
		if (!mActivity.isFinishing()) {
			mHandler.post(answer);
		}
	}

	/**
	 * Package-private, so only the billing classes can deliver answers.
	 */
	void postBillingSupported(final boolean supported) {
		post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
