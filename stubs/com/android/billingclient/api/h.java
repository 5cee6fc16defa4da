/* Stand-in for the billing client's purchases listener (see b). */
package com.android.billingclient.api;

import java.util.List;

public interface h {
	/** A purchase flow ended with this response code and the purchases that it found. */
	void a(int responseCode, List<g> purchases);
}
