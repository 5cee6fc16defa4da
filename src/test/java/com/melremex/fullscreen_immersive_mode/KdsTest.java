/*
 * Tests the kds accessibility service together with the page messages that configure it. In
 * keyboard-aware mode, a focused editable field lifts the immersive policy. An unpaid
 * keyboard-aware mode ends after its demo time and reopens MainActivity. Soft lock lifts the
 * policy while the screen is off. Each test connects its own service after setting preferences or
 * sending messages, then reads the result from policy_control, the preferences and kds's static
 * fields.
 */
package com.melremex.fullscreen_immersive_mode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimerTask;

public class KdsTest extends AppTest {
	/**
	 * setupService only creates the service, so onServiceConnected is called by hand, as a system
	 * bind would.
	 */
	private kds connect() {
		kds service = Robolectric.setupService(kds.class);
		service.onServiceConnected();
		return service;
	}

	private void focus(kds service, AccessibilityNodeInfo source) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		shadowOf(event).setSourceNode(source);
		service.onAccessibilityEvent(event);
	}

	@Test public void keyboardAwareModeClearsThePolicyWhileAFieldHasFocus() {
		// Written before connect() so that the values are in place when the service starts.
		prefs().edit().putInt("immode", 3).putBoolean("ks", true).putBoolean("pr", true).commit();
		kds service = connect();
		AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
		field.setEditable(true);
		field.setFocused(true);
		focus(service, field);
		assertEquals("null*", policy());

		// The event's node is a copy of the field: the one the service keeps loses focus.
		service.focusedNode.setFocused(false);
		AccessibilityNodeInfo other = AccessibilityNodeInfo.obtain();
		// The new focus is a node that isn't editable, so mode 3 writes its status and navigation
		// lists back.
		other.setSealed(true);
		focus(service, other);
		assertEquals("immersive.status=" + DEFAULT_LIST + ":immersive.navigation=" + DEFAULT_LIST, policy());
	}

	@Test public void unpaidKeyboardAwareModeEndsAfterThirtySeconds() throws Exception {
		grantAndSync();
		send("im3");
		kds service = connect();
		send("ks1");
		send("ks0");
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled.
			// That is how the test sees that ks0 stopped the countdown.
			service.timer.schedule(new TimerTask() { public void run() {} }, 1);
			fail("a \"dt\" with \"o\" cancels the countdown");
		} catch (IllegalStateException cancelled) {}

		send("ks1");
		assertTrue(kds.immersiveEnabled);
		// The countdown runs on a real Timer thread, so the test waits in real time. 350 polls of
		// 100 ms allow up to 35 seconds for dex to be set.
		for (int i = 0; i < 350 && !prefs().getBoolean("dex", false); i++) Thread.sleep(100);
		assertFalse(kds.immersiveEnabled);
		assertFalse(prefs().getBoolean("ks", true));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		// The second pause and resume must not show another dialog. The demo-ended message appears
		// once.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.demoDCont), dialogMessage());
		Dialog shown = ShadowDialog.getLatestDialog();
		controller.pause().resume();
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test public void softLockClearsThePolicyWhileTheScreenIsOff() {
		grantAndSync();
		send("im1");
		send("sl1");
		connect();
		// The broadcast is delivered through the main looper, so after(0) lets it run before the
		// policy is read.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		after(0);
		assertEquals("null*", policy());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		after(0);
		assertEquals("immersive.status=" + DEFAULT_LIST, policy());

		// With soft lock off, turning the screen off leaves the mode-1 policy in place.
		send("sl0");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		after(0);
		assertEquals("immersive.status=" + DEFAULT_LIST, policy());
	}
}
