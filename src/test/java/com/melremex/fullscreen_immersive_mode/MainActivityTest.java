package com.melremex.fullscreen_immersive_mode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.android.billingclient.api.b;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;

	@Before public void setUp() {
		b.hold(null);
		kds.immersiveEnabled = false;
		kds.reapplyOnScreen = false;
		start();
	}

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
	}

	/** The page sends a message; returns every script that the app ran on the page in answer. */
	String send(String message) {
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", message, new JsResult(r -> {}));
		return scripts();
	}

	String scripts() {
		StringBuilder all = new StringBuilder();
		String last = shadowOf(webView).getLastEvaluatedJavascript();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle()) {
			looper.runOneTask();
			String script = shadowOf(webView).getLastEvaluatedJavascript();
			if (script != last) all.append(last = script);
		}
		return all.toString();
	}

	@Test public void startLoadsThePageForTheLocaleAndShowsItOnceLoaded() {
		assertEquals("file:///android_asset/f/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/f/index.html");
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals("setVersionName('1.0')", send("loaded"));

		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try { start(); } finally { Locale.setDefault(locale); }
		assertEquals("file:///android_asset/f/index_tr.html", shadowOf(webView).getLastLoadedUrl());
	}
}
