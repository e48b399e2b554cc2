/* Stand-in for Google Play's in-app billing helper: the SKUs and purchases one query found. */
package com.brivetia.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
