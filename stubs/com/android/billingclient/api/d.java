/* Stand-in for the billing client's connection listener (see b). */
package com.android.billingclient.api;

public interface d {
	/** The connection is set up, with this response code. */
	void a(int responseCode);

	/** The connection was lost. */
	void a();
}
