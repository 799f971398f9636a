/*
 * Holds the bundle keys and method names of billing requests and answers. It also maps the store's
 * integer codes to enums by their position, with a fallback for numbers out of range.
 */
package com.cydenex.d33p.billing;

/**
 * Names and codes of the store's in-app billing requests and answers.
 */
public class Consts {

	/** The store's answer to a request. */
	public enum ResponseCode {
		/**
		 * A code n maps to the nth constant, so this order is the store's numbering. For example,
		 * 1 reads as RESULT_USER_CANCELED.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** Unknown codes read as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// For example, 7 or -1 both read as RESULT_ERROR.
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	/** The state of a purchase, as the store numbers it. */
	public enum PurchaseState {
		/**
		 * The ordinals are also stored in the purchase history's state column, so reordering these
		 * would change what saved rows mean.
		 */
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// A number out of range reads as CANCELED, so it never counts as owned.
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}

	/**
	 * Keys of the request and response bundles that BillingService builds and reads.
	 */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_STATE = "PURCHASE_STATE";
	public static final String BILLING_RESPONSE_ORDER_ID = "ORDER_ID";
	public static final String BILLING_RESPONSE_PURCHASE_TIME = "PURCHASE_TIME";

	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
}
