/* Stand-in for Google Play's in-app billing helper: one owned SKU. */
package com.brivetia.billing.util;

public class Purchase {

	private String sku;
	private String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String toString() {
		// Only the SKU, unlike the helper, which prints the type and purchase JSON.
		return "Purchase: " + sku;
	}
}
