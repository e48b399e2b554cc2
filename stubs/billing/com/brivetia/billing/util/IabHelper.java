/*
 * Stand-in for Google Play's in-app billing helper (a billing service, not rebuilt here).
 * Setup succeeds, inventories list every asked SKU with a price and no purchase, and a
 * purchase flow always fails: nothing is bought. Only a test's own call to addTestPurchase
 * makes a SKU owned.
 */
package com.brivetia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	static final String PRICE = "$0.99";

	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static boolean billingUnavailable = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the store then holds a purchase of sku with this payload. */
	public static void addTestPurchase(String sku, String developerPayload) {
		owned.put(sku, new Purchase(sku, developerPayload));
	}

	/** For tests only: makes the next setups fail, or succeed again, and forgets purchases. */
	public static void resetTestStore(boolean unavailable) {
		owned.clear();
		billingUnavailable = unavailable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (billingUnavailable)
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"));
		else
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
	}

	/**
	 * Answers synchronously, unlike the real helper, which queries on a worker thread.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (String sku : skus) {
			if (querySkuDetails)
				inventory.addSkuDetails(new SkuDetails(sku, PRICE));
			if (owned.containsKey(sku))
				inventory.addPurchase(owned.get(sku));
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inventory);
	}

	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String developerPayload) {
		// Always ends as a user cancel with no purchase; the real helper starts the store's
		// purchase screen.
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Nothing bought"), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (purchase != null && owned.remove(purchase.getSku()) != null)
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
		else
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
	}

	/** No purchase flow is ever left open, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
