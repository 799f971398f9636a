/*
 * Builds request bundles that name a method, API version 1 and this app's package, and sends them
 * to the store's billing service. Each answer is read from the bundle returned by that same call.
 * It is then passed through ResponseHandler, which posts it to the registered observer. A purchase
 * answer that carries a state also gets recorded before the observer hears of it. setContext must
 * come before any request, since every bundle reads the package name from the context.
 */
package com.cydenex.d33p.billing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;
import com.cydenex.d33p.billing.Consts.PurchaseState;
import com.cydenex.d33p.billing.Consts.ResponseCode;

/**
 * Sends in-app billing requests to the store's billing service and passes its answers to
 * ResponseHandler.
 */
public class BillingService {

	private static final String TAG = "BillingService";

	/**
	 * Set by setContext and cleared by unbind. RequestPurchase.run checks it for null before it
	 * sends anything.
	 */
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST_METHOD, method);
		request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
		request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		return request;
	}

	/** Asks the store whether in-app billing works here; the answer reaches onBillingSupported. */
	public boolean checkBillingSupported() {
		Bundle response = MarketBillingService.sendBillingRequest(
				makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED));
		ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
		ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		// Always true, whatever the store answered. The answer itself goes to the observer.
		return true;
	}

	/** Asks the store to sell productId; the answers reach the observer. */
	public boolean requestPurchase(String productId, String developerPayload) {
		// false only when the service has been unbound.
		return new RequestPurchase(productId, developerPayload).run();
	}

	/** Lets go of the context; no request is sent after this. */
	public void unbind() {
		mContext = null;
	}

	/** One purchase request. */
	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		boolean run() {
			if (mContext == null) {
				return false;
			}
			Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = MarketBillingService.sendBillingRequest(request);
			ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			Log.d(TAG, "purchase of " + mProductId + ": " + responseCode);
			// The response code goes to the observer first, and the purchase state follows it, if
			// there is one.
			ResponseHandler.responseCodeReceived(this, responseCode);
			// Only an order the user paid for carries a purchase state.
			if (response.containsKey(Consts.BILLING_RESPONSE_PURCHASE_STATE)) {
				ResponseHandler.purchaseResponse(mContext,
						PurchaseState.valueOf(response.getInt(Consts.BILLING_RESPONSE_PURCHASE_STATE)), mProductId,
						response.getString(Consts.BILLING_RESPONSE_ORDER_ID),
						response.getLong(Consts.BILLING_RESPONSE_PURCHASE_TIME), mDeveloperPayload);
			}
			return true;
		}
	}

	/** A request to restore the transactions of an earlier install; the app sends none yet. */
	public class RestoreTransactions {
	}
}
