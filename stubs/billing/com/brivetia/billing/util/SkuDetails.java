/* Stand-in for Google Play's in-app billing helper: one SKU's listing. */
package com.brivetia.billing.util;

public class SkuDetails {

	private String sku;
	private String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	/**
	 * Package-private here, but public in the helper.
	 */
	String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
