/* Stand-in for the billing client's purchase-flow parameters (see b). */
package com.android.billingclient.api;

public class e {
	final String sku;

	private e(String sku) { this.sku = sku; }

	public static Builder h() { return new Builder(); }

	public static class Builder {
		private String sku;

		public Builder a(String sku) { this.sku = sku; return this; }

		/**
		 * The sku type is ignored here, while the real builder stores it in the parameters.
		 */
		public Builder b(String skuType) { return this; }

		public e a() { return new e(sku); }
	}
}
