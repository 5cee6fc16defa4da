/* Stand-in for a purchase that the billing client holds (see b). */
package com.android.billingclient.api;

/**
 * Carries only the sku, while a real purchase also has its order id, token and signed data.
 */
public class g {
	private final String sku;

	g(String sku) { this.sku = sku; }

	/** The purchased sku. */
	public String a() { return sku; }
}
