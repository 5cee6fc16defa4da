/*
 * Checks MainActivity from its page's side. Each test sends the messages the page would send and
 * compares the scripts that come back, the toasts, dialogs and started intents, the policy_control
 * setting and the saved preferences. Billing results come from the client b, which answers unpaid
 * until a test calls b.hold("full"). Replies are collected per send() or after() call, so the
 * order of messages and waits in a test decides what each assertion sees.
 */
package com.melremex.fullscreen_immersive_mode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.billingclient.api.b;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

public class MainActivityTest extends AppTest {
	@Test public void startLoadsThePageForTheLocaleAndShowsItOnceLoaded() {
		assertEquals("file:///android_asset/f/index.html", shadowOf(webView).getLastLoadedUrl());
		// The WebView stays invisible until onPageFinished, so a half-loaded page is never shown.
		assertEquals(View.INVISIBLE, webView.getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/f/index.html");
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals("setVersionName('1.0')", send("loaded"));

		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		// The finally block restores the default locale so that later tests load index.html again.
		try { start(); } finally { Locale.setDefault(locale); }
		assertEquals("file:///android_asset/f/index_tr.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test public void permissionIsCheckedEachSecondUntilGranted() {
		// The permission starts denied, so the first reply to "anicompleted" reports it missing.
		assertTrue(send("anicompleted").startsWith("wssStat(false);"));
		send("checkwss");
		assertEquals(activity.getString(R.string.errGrantWSS), ShadowToast.getTextOfLatestToast());
		// While the permission is denied, each further second runs the check again and reports
		// false.
		assertTrue(after(1000).endsWith("wssStat(false);"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
		assertEquals("wssStat(true);", after(1000));
		// After one true report the check stops, so a further second runs no script.
		assertEquals("", after(1000));

		shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
		start();
		send("anicompleted");
		after(500);
		// A check is still pending when the activity is destroyed. The wait shows that destroying
		// it cancels that check and nothing new is posted.
		controller.pause().stop().destroy();
		after(1000);
		// Once the screen is gone, nothing more is scheduled to check on it.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test public void serviceStateAndAccessibilitySettings() {
		assertTrue(send("anicompleted").contains("servStat(false);disableServDeps();"));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The enabled services setting is a colon-separated list of components. The app's kds is
		// second here, so the check must find it past the first entry.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"a.b/a.b.C:com.melremex.fullscreen_immersive_mode/com.melremex.fullscreen_immersive_mode.kds");
		// The service state is read again on resume.
		controller.pause().resume();
		assertTrue(after(0).contains("servStat(true);"));

		send("accint");
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity resolves an intent, so the second "accint" takes the failure path and toasts.
		shadowOf(app).checkActivities(true);
		send("accint");
		assertEquals(activity.getString(R.string.accDisabled), ShadowToast.getTextOfLatestToast());
	}

	@Test public void immersiveModeWritesThePolicyAndSyncsThePage() {
		grantAndSync();
		// Mode 3 writes both the status and the navigation list.
		assertEquals("imStat(3);ksStat(false);slStat(false);paStat(false);", send("im3"));
		assertEquals("immersive.status=" + DEFAULT_LIST + ":immersive.navigation=" + DEFAULT_LIST, policy());
		assertEquals(3, prefs().getInt("immode", 0));

		// ks is stored true, yet the reply to im0 reports ksStat(false), and kds.immersiveEnabled
		// is cleared.
		prefs().edit().putBoolean("ks", true).commit();
		assertEquals("imStat(0);ksStat(false);slStat(false);paStat(false);", send("im0"));
		assertEquals("null*", policy());
		assertFalse(kds.immersiveEnabled);
	}

	/**
	 * Installs a labelled package. Only when launchable does it also register a MAIN/LAUNCHER
	 * activity that launcher queries will find.
	 */
	private void install(String pkg, String label, boolean launchable) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).installPackage(info);
		if (!launchable) return;
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	@Test public void appsListsLaunchableAppsWithTheirSavedChecks() throws Exception {
		install("com.a", "Alpha", true);
		install("com.b", "Beta", true);
		install("com.c", "Gamma", false);
		// The saved status list becomes "apps,-com.a,-com.google.android.googlequicksearchbox", so
		// com.a is excluded from the status bar.
		prefs().edit().putString("impas", "apps,-com.a," + DEFAULT_LIST.substring(5)).commit();
		grantAndSync();
		String script = send("apps");
		// Alpha's first checkbox is checked because "-com.a" is in the saved status list. No
		// navigation list is saved, so its second checkbox is unchecked. Gamma has no launcher
		// activity and must not appear.
		assertTrue(script, script.startsWith("showApps('<tr><td><input checked=\"checked\" type=\"checkbox\"></td><td><input type=\"checkbox\"></td>"
				+ "<td>Alpha<br><span class=\"pkg\">[<i>com.a</i>]</span></td></tr>"
				+ "<tr><td><input type=\"checkbox\"></td><td><input type=\"checkbox\"></td><td>Beta<br>"));
		assertTrue(script.endsWith("',0);"));
		assertFalse(script.contains("com.c"));
	}

	@Test public void appListsNeedThePurchaseThenSaveAndReapplyTheMode() {
		grantAndSync();
		send("im1");
		// The message is a flag, the status list, ";" and the navigation list. Here that is flag
		// 0, status ",-com.a" and navigation ",-com.a,-com.b".
		send("spapp0,-com.a;,-com.a,-com.b");
		assertEquals(activity.getString(R.string.demoBuy), dialogMessage());
		assertFalse(prefs().contains("impas"));

		b.hold("full");
		// With a purchase held, the reply to "loaded" adds prStat(true) after the version.
		assertEquals("setVersionName('1.0')prStat(true)", send("loaded"));
		send("spapp0,-com.a;,-com.a,-com.b");
		// The saved status list is "apps", the sent ",-com.a" and the default exclusion, in that
		// order.
		assertEquals("apps,-com.a,-com.google.android.googlequicksearchbox", prefs().getString("impas", null));
		assertEquals("apps,-com.a,-com.b,-com.google.android.googlequicksearchbox", prefs().getString("impan", null));
		assertEquals("immersive.status=apps,-com.a,-com.google.android.googlequicksearchbox", policy());

		// With flag 1 the lists keep only the bare package names: "com.a,com.b" for navigation.
		// The status policy becomes com.a alone.
		send("spapp1,-com.a;,-com.a,-com.b");
		assertEquals("com.a,com.b", prefs().getString("impan", null));
		assertTrue(prefs().getBoolean("iminverse", false));
		assertEquals("immersive.status=com.a", policy());
	}

	@Test public void buyTellsItsOutcome() {
		// With no purchase held, the first and the second buy toast different errors, and pr stays
		// unset.
		send("buy");
		assertEquals(activity.getString(R.string.billingServErr), ShadowToast.getTextOfLatestToast());
		send("buy");
		assertEquals(activity.getString(R.string.billingErr), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("pr", false));

		b.hold("full");
		// b posts the flow's result to the main looper. send() drains it, so the reply carries
		// prStat(true).
		assertEquals("prStat(true)", send("buy"));
		assertTrue(prefs().getBoolean("pr", false));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's positive button opens the app's store page.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		after(0);
		assertEquals("market://details?id=com.melremex.fullscreen_immersive_mode", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test public void linksToTheMakerOrDocsOpenOutsideAndOthersInThePage() {
		String docs = "https://developer.android.com/tools/adb", page = "file:///android_asset/f/other.html";
		// A true return means the WebView does not load the URL itself. The docs link goes out as
		// an ACTION_VIEW intent, while an asset page is loaded in the WebView.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, docs));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(docs, opened.getDataString());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test public void secondBackWithinTwoSecondsCloses() {
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.backtoexit), ShadowToast.getTextOfLatestToast());
		// Two seconds have passed, so the next press counts as a first one again. Only the press
		// after it, within the window, finishes the activity.
		after(2000);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test public void pageErrorsToastTheirMessages() {
		send("errenableim");
		assertEquals(activity.getString(R.string.errEnableIM), ShadowToast.getTextOfLatestToast());
		send("errenableserv");
		assertEquals(activity.getString(R.string.errEnableServ), ShadowToast.getTextOfLatestToast());
		send("errgrantwss");
		assertEquals(activity.getString(R.string.errGrantWSS), ShadowToast.getTextOfLatestToast());
	}
}
