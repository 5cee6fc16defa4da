/*
 * Base for the app's Robolectric tests. Every test starts with the app's static switches reset, no
 * purchase held and a fresh MainActivity whose WebView is kept in a field. A test talks to the
 * activity the way its page does, by raising a JavaScript alert whose text is the message. It then
 * reads back the scripts that the app evaluates on the WebView while the main looper drains. Time
 * moves only when a test calls after(), so delayed work runs when the test asks for it and its
 * scripts come back in order.
 */
package com.melremex.fullscreen_immersive_mode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.b;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Starts MainActivity as its host does and drives its page's messages. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The list that tests expect for each bar when no app list is saved: the apps keyword, then
	 * one excluded package. MainActivityTest's substring(5) drops the leading "apps," to reuse
	 * only the exclusion.
	 */
	static final String DEFAULT_LIST = "apps,-com.google.android.googlequicksearchbox";
	Application app;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;

	@Before public void setUp() {
		// The app's statics outlive a test in the same sandbox.
		b.hold(null);
		// Switching these off and emptying the policies means a test only sees the modes that it
		// turns on itself.
		kds.immersiveEnabled = kds.reapplyOnScreen = false;
		kds.statusPolicy = kds.navigationPolicy = "";
		kds.immersiveMode = 0;
		app = RuntimeEnvironment.getApplication();
		start();
	}

	void start() {
		// setup() runs create, start and resume, so the page load has already begun when a test
		// starts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
	}

	/** The page sends a message; returns every script that the app ran on the page in answer. */
	String send(String message) {
		// The JsResult's callback does nothing, so how the app confirms or cancels the alert has
		// no effect on the test.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", message, new JsResult(r -> {}));
		return after(0);
	}

	/** Lets this many milliseconds pass; returns every script that the app ran on the page meanwhile. */
	String after(long millis) {
		// The clock moves first so that tasks delayed by up to millis become due. The loop then
		// runs them one at a time, including any new tasks that they post.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		StringBuilder all = new StringBuilder();
		String last = shadowOf(webView).getLastEvaluatedJavascript();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle()) {
			looper.runOneTask();
			String script = shadowOf(webView).getLastEvaluatedJavascript();
			// The last script is read after each task, so a task that evaluates several scripts
			// adds only its last one. A task that runs no script leaves last unchanged and adds
			// nothing.
			if (script != last) all.append(last = script);
		}
		return all.toString();
	}

	/** Grants the permission, then lets the page finish its animation and the state sync run. */
	String grantAndSync() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
		// after(500) also collects what the app schedules up to half a second after
		// "anicompleted". Both batches are returned joined.
		return send("anicompleted") + after(500);
	}

	/** The message of the dialog shown last. */
	String dialogMessage() {
		// Fails with a NullPointerException when no dialog has been shown yet.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The global setting that the immersive modes write. A mode turned off leaves "null*" there in
	 * these tests.
	 */
	String policy() { return Settings.Global.getString(app.getContentResolver(), "policy_control"); }

	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	SharedPreferences prefs() { return app.getSharedPreferences("AtasoyWeb-IMM", 0); }
}
