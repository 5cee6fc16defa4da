/*
 * Stand-in for the store's billing client, which no registry here serves. It answers unpaid:
 * connecting succeeds, the purchases query finds none and a purchase flow is answered with
 * BILLING_UNAVAILABLE (3) and no purchases. Only a test's own call to hold() gives it a purchase,
 * which the query then finds and a purchase flow for that sku answers with OK (0).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class b {
	private static g held;
	private final h listener;
	private boolean ready;

	private b(h listener) { this.listener = listener; }

	/** For tests: the store holds a purchase of this sku, or none when null. */
	public static void hold(String sku) { held = sku == null ? null : new g(sku); }

	/**
	 * The context is ignored here, while the real client's builder keeps it to bind to the store's
	 * billing service.
	 */
	public static Builder a(Context context) { return new Builder(); }

	/** Whether the client is connected. */
	public boolean a() { return ready; }

	/** Connects, then tells the listener. */
	public void a(d stateListener) {
		ready = true;
		stateListener.a(0);
	}

	/** Ends the connection. */
	public void b() { ready = false; }

	/** The purchases that the store holds. */
	public Purchases a(String skuType) { return new Purchases(held == null ? Collections.<g>emptyList() : Collections.singletonList(held)); }

	/** Starts a purchase flow; its result reaches the purchases listener later, on the main thread. */
	public int a(Activity activity, e params) {
		final boolean owned = held != null && held.a().equals(params.sku);
		final List<g> purchases = owned ? Collections.singletonList(held) : Collections.<g>emptyList();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() { listener.a(owned ? 0 : 3, purchases); }
		});
		// Always 0 here, even when the flow will fail. The real client returns a failed launch's
		// response code from this call.
		return 0;
	}

	public static class Builder {
		private h listener;

		public Builder a(h purchasesListener) { listener = purchasesListener; return this; }

		public b a() { return new b(listener); }
	}

	public static class Purchases {
		private final List<g> list;

		Purchases(List<g> list) { this.list = list; }

		public List<g> a() { return list; }
	}
}
