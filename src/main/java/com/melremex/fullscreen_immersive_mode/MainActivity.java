/*
 * Hosts a local HTML settings page in a WebView and acts on commands the page sends as JavaScript
 * alert messages. Those commands turn into writes of the global policy_control setting, saved
 * preferences and local broadcasts. Results go back to the page through runScript, which calls
 * page functions such as imStat or servStat. Shared state lives in static fields of kds and in the
 * preferences file, and syncPolicyState rebuilds those fields from the live setting plus saved
 * preferences. State refresh waits until the page reports anicompleted, and after that it runs on
 * every resume; a saved purchase flag gates per-app lists and decides when overlay broadcasts are
 * sent.
 */
package com.melremex.fullscreen_immersive_mode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
	private WebView webView;
	SharedPreferences prefs;
	private Context context;
	private ContentResolver resolver;
	private Toast toast;
	private com.android.billingclient.api.b billingClient;
	private d billingListener;
	private final String indexUrl = "file:///android_asset/f/index.html";
	private final String indexUrlTr = "file:///android_asset/f/index_tr.html";
	/**
	 * Stays false until the page sends anicompleted; refreshState does nothing before then, so
	 * earlier onResume calls have no effect.
	 */
	private boolean animationDone = false;
	private boolean purchased = false;
	/**
	 * Set by the first back press and cleared 2000 ms later; a second press inside that window
	 * exits.
	 */
	boolean exitPending = false;
	/**
	 * True from launching the purchase flow until the purchases callback runs; onResume uses it to
	 * hold back the demo dialog.
	 */
	private boolean purchaseInProgress = false;
	private String skuId = "full";
	Handler handler = null;
	/**
	 * Set once a permission poll has started, so later refreshes recheck once instead of starting
	 * a second poll chain.
	 */
	Boolean wssRetryPending = false;
	/**
	 * One white background drawable shared by every dialog createDialog builds.
	 */
	ColorDrawable backgroundDrawable = new ColorDrawable(Color.parseColor("#ffffffff"));

	private void showToastRes(int id, int duration) {
		// Cancelling the previous toast stops messages from queuing; the catch covers the first
		// call, when toast is still null.
		try { toast.cancel(); } catch (Exception ignored) {}
		toast = Toast.makeText(context, getResources().getString(id), duration);
		toast.show();
	}

	private void showToast(String msg, int duration) {
		try { toast.cancel(); } catch (Exception ignored) {}
		toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

	/**
	 * pList holds the status list, then ';', then the navigation list, each starting with a comma;
	 * for example ',-a;,-b' without inverse gives status
	 * 'apps,-a,-com.google.android.googlequicksearchbox'.
	 */
	private void applyPolicyList(String pList, boolean inverse) {
		// Without a purchase only the demo dialog appears and nothing is stored or written.
		if (!purchased) { createDialog(R.string.demoDTitle, R.string.demoBuy, R.string.btnOk, null).show(); return; }
		String[] listArr = pList.split(";", -1);
		kds.statusPolicy = listArr[0];
		kds.navigationPolicy = listArr[1];
		// Inverse mode drops every '-' and the leading comma, so ',-a,-b' becomes 'a,b'; otherwise
		// the list is put after 'apps' and the search box package is always excluded.
		if (inverse) {
			kds.statusPolicy = kds.statusPolicy.replace("-", "");
			kds.navigationPolicy = kds.navigationPolicy.replace("-", "");
			if (kds.statusPolicy.startsWith(",")) kds.statusPolicy = kds.statusPolicy.substring(1);
			if (kds.navigationPolicy.startsWith(",")) kds.navigationPolicy = kds.navigationPolicy.substring(1);
		} else {
			kds.statusPolicy = "apps" + kds.statusPolicy + ",-com.google.android.googlequicksearchbox";
			kds.navigationPolicy = "apps" + kds.navigationPolicy + ",-com.google.android.googlequicksearchbox";
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("impas", kds.statusPolicy);
		editor.putString("impan", kds.navigationPolicy);
		editor.putBoolean("iminverse", inverse);
		// commit writes synchronously before the setting is rewritten below.
		editor.commit();
		// Rewrites the setting with the current mode so the new lists take effect at once.
		applyPolicyControl(kds.immersiveMode);
	}

	private void checkPurchases(List<g> purchases) {
		// Only the first purchase is compared with skuId. A match sets purchased, a mismatch
		// clears it only if it was set, and an unchanged false returns without saving.
		if (purchases != null && purchases.size() >= 1 && purchases.get(0).a().equals(skuId)) purchased = true;
		else if (purchased) purchased = false;
		else return;
		savePurchaseState();
	}

	private void broadcastOverlay(boolean show) {
		// show true sends extra c as 'a', false sends 'o'; LocalBroadcastManager delivers only
		// inside this app's process.
		Intent intent = new Intent("dt");
		intent.putExtra("c", show ? "a" : "o");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private class AppWebViewClient extends WebViewClient {
		private void openUrl(WebView view, String url) {
			// URLs containing either substring open in an outside viewer through ACTION_VIEW;
			// every other URL loads in this WebView.
			if (url.contains("atasoyweb") || url.contains("developer")) view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			else view.loadUrl(url);
		}

		@Override public void onPageFinished(WebView view, String url) {
			// The WebView is made visible only when one of the two index pages finishes loading.
			if (url.endsWith("index.html") || url.endsWith("index_tr.html"))
				MainActivity.this.findViewById(R.id.webview).setVisibility(View.VISIBLE);
		}

		/**
		 * Both overloads route through openUrl and return true, so the WebView never navigates on
		 * its own; this form is used from API 24, the String form before that.
		 */
		@TargetApi(Build.VERSION_CODES.N) @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			openUrl(view, request.getUrl().toString());
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			openUrl(view, url);
			return true;
		}
	}

	private Intent buildMarketIntent(String base) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", base, getPackageName())));
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return i;
	}

	/**
	 * Action 0 writes 'null*', 1 status only, 2 navigation only, and 3 both joined by ':'; with
	 * status 'apps,-x' and action 1 the value is 'immersive.status=apps,-x'. Any other action
	 * writes nothing.
	 */
	private void applyPolicyControl(int action) {
		try {
			if (action == 0)
				Settings.Global.putString(getContentResolver(), "policy_control", "null*");
			else if (action == 1)
				Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=" + kds.statusPolicy);
			else if (action == 2)
				Settings.Global.putString(getContentResolver(), "policy_control", "immersive.navigation=" + kds.navigationPolicy);
			else if (action == 3)
				Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=" + kds.statusPolicy + ":immersive.navigation=" + kds.navigationPolicy);
		} catch (Exception e) {
			// Writing a global setting throws without WRITE_SECURE_SETTINGS; the toast reports it
			// and syncPolicyState sends the real state back to the page.
			showToastRes(R.string.imErr, Toast.LENGTH_LONG);
			syncPolicyState();
		}
	}

	private void setImmersiveEnabled(boolean enabled) {
		kds.immersiveEnabled = enabled;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ks", enabled);
		editor.commit();
		// The overlay broadcast follows the switch only while not purchased.
		if (!purchased) broadcastOverlay(enabled);
	}

	private void setImmersiveMode(int mode) {
		// Any nonzero mode also sets reapplyOnScreen in memory, but that is not saved under 'sl'
		// here.
		kds.reapplyOnScreen = mode != 0;
		kds.immersiveMode = mode;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("immode", mode);
		editor.commit();
	}

	private void setSoftLock(boolean enabled) {
		kds.reapplyOnScreen = enabled;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sl", enabled);
		editor.commit();
	}

	private boolean hasWriteSecurePermission(boolean updateUI) {
		boolean rtn = checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
		// With updateUI the page receives wssStat(true) or wssStat(false).
		if (updateUI) runScript("wssStat(" + (rtn ? "true" : "false") + ");");
		return rtn;
	}

	private void savePurchaseState() {
		// Once purchased, the overlay is hidden and the page is told; apply saves in the
		// background, unlike the commit calls elsewhere.
		if (purchased) {
			broadcastOverlay(false);
			runScript("prStat(true)");
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pr", purchased);
		editor.apply();
	}

	private void launchPurchase() {
		// When billingClient.a() returns false, a toast shows, billingClient.a(billingListener) is
		// called and no purchase starts, so purchaseInProgress stays false.
		if (!billingClient.a()) { showToastRes(R.string.billingServErr, 1); billingClient.a(billingListener); return; }
		e params = e.h().a(skuId).b("inapp").a();
		billingClient.a(this, params);
		// Cleared again at the start of the purchases callback passed in onCreate.
		purchaseInProgress = true;
	}

	// Re-checks the permission every second until it has been granted or the screen is destroyed
	private void pollWssPermission() {
		// Each check also reports wssStat to the page; an already granted permission ends here
		// with no poll.
		if (hasWriteSecurePermission(true)) return;
		wssRetryPending = true;
		if (handler == null) handler = new Handler();
		// The posted Runnable rechecks and, if still denied, calls pollWssPermission, which posts
		// the next round; a grant ends the chain.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				if (!MainActivity.this.hasWriteSecurePermission(true)) pollWssPermission();
			}
		}, 1000);
	}

	private void refreshState() {
		if (animationDone) {
			// The first refresh starts the poll; once a poll has begun, later refreshes only
			// report the permission once.
			if (wssRetryPending) hasWriteSecurePermission(true);
			else pollWssPermission();
			checkAccessibilityEnabled();
			// syncPolicyState runs 500 ms later on a new Handler.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() { syncPolicyState(); }
			}, 500);
		}
	}

	/**
	 * Builds one HTML table row per launchable app, sorted by display name, with status and
	 * navigation boxes checked when its package is in the matching list. It hands the rows and the
	 * saved inverse flag as 1 or 0 to showApps.
	 */
	private void sendInstalledApps() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> lstAllAppsInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		Collections.sort(lstAllAppsInfo, new ApplicationInfo.DisplayNameComparator(pm));
		String rows = "";
		// List entries are whole package names, with or without a leading '-'.
		List<String> statusApps = Arrays.asList(kds.statusPolicy.replace("-", "").split(",")),
				navigationApps = Arrays.asList(kds.navigationPolicy.replace("-", "").split(","));
		for (ApplicationInfo appInfo : lstAllAppsInfo) {
			String pName = appInfo.packageName;
			// Apps without a launch intent are skipped, as is the search box package that every
			// default list excludes.
			if (pm.getLaunchIntentForPackage(pName) == null) continue;
			if (pName.equals("com.google.android.googlequicksearchbox")) continue;
			// Apostrophes and angle brackets are removed because the label is placed inside a
			// single-quoted script string and inside HTML.
			String label = ((String) pm.getApplicationLabel(appInfo)).replaceAll("[\\'\\<\\>]", "");
			boolean inStatusList = statusApps.contains(pName),
					inNavigationList = navigationApps.contains(pName);
			rows += "<tr><td><input" + (inStatusList ? " checked=\"checked\"" : "") + " type=\"checkbox\"></td>"
					+ "<td><input" + (inNavigationList ? " checked=\"checked\"" : "") + " type=\"checkbox\"></td>"
					+ "<td>" + label + "<br><span class=\"pkg\">[<i>" + pName + "</i>]</span></td></tr>";
		}
		runScript("showApps('" + rows + "'," + (prefs.getBoolean("iminverse", false) ? 1 : 0) + ");");
	}

	/**
	 * Mode comes from policy_control: '.status' and '.navigation' together give 3, '.status' alone
	 * 1, '.navigation' alone 2, otherwise 0. Without the permission the setting is not read and
	 * mode is 0; 'immersive.status=apps' gives 1.
	 */
	private void syncPolicyState() {
		int newMode = 0;
		if (hasWriteSecurePermission(false)) {
			String immersive = Settings.Global.getString(resolver, "policy_control");
			if (immersive != null) {
				boolean hasStatus = immersive.contains(".status");
				boolean hasNavigation = immersive.contains(".navigation");
				if (hasStatus && hasNavigation) newMode = 3;
				else if (hasStatus) newMode = 1;
				else if (hasNavigation) newMode = 2;
			}
		}
		// Saves the mode only when it changed; setImmersiveMode also sets reapplyOnScreen, which
		// the branch below then overwrites.
		if (prefs.getInt("immode", 0) != newMode) setImmersiveMode(newMode);
		kds.immersiveMode = newMode;

		boolean ks, sl;
		// Mode 0 turns both switches off in memory and hides the overlay if it was on; saved ks
		// and sl stay, so they return when a mode is set again.
		if (newMode == 0) {
			if (!purchased && kds.immersiveEnabled) broadcastOverlay(false);
			kds.immersiveEnabled = false;
			kds.reapplyOnScreen = false;
			ks = false; sl = false;
		} else {
			ks = prefs.getBoolean("ks", false);
			if (!purchased && ks) broadcastOverlay(true);
			sl = prefs.getBoolean("sl", false);
			kds.immersiveEnabled = ks;
			kds.reapplyOnScreen = sl;
		}
		kds.statusPolicy = prefs.getString("impas", "apps,-com.google.android.googlequicksearchbox");
		kds.navigationPolicy = prefs.getString("impan", "apps,-com.google.android.googlequicksearchbox");
		// pc is true only when a mode is active and the lists differ from the default pair.
		boolean pa = newMode != 0 && (!kds.statusPolicy.isEmpty() || !kds.navigationPolicy.isEmpty()),
				pc = pa && !(kds.statusPolicy.equals("apps,-com.google.android.googlequicksearchbox") && kds.navigationPolicy.equals("apps,-com.google.android.googlequicksearchbox"));
		runScript("imStat(" + newMode + ");ksStat(" + (ks ? "true" : "false") + ");slStat(" + (sl ? "true" : "false") + ");paStat(" + (pc ? "true" : "false") + ");");
	}

	private void checkAccessibilityEnabled() {
		// The service id is the package name, '/', and the canonical name of kds, matched ignoring
		// case against the colon-separated enabled list.
		final String service = getPackageName() + "/" + kds.class.getCanonicalName();
		int accessibilityEnabled = 0;
		// A missing setting leaves the value at 0, so the list is not read.
		try { accessibilityEnabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED); }
		catch (Settings.SettingNotFoundException ignored) {}
		TextUtils.SimpleStringSplitter stringSplitter = new TextUtils.SimpleStringSplitter(':');
		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				stringSplitter.setString(settingValue);
				while (stringSplitter.hasNext()) {
					if (stringSplitter.next().equalsIgnoreCase(service)) {
						runScript("servStat(true);");
						return;
					}
				}
			}
		}
		// When the service is not found, the page gets servStat(false) followed by
		// disableServDeps().
		runScript("servStat(false);disableServDeps();");
	}

	AlertDialog createDialog(int title, int text, int confirm, int cancel, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog dialog = createDialog(title, text, confirm, okListener);
		// Adds a negative button to the single-button dialog; a null listener still closes the
		// dialog on click.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(cancel), cancelListener);
		return dialog;
	}
	AlertDialog createDialog(int title, int text, int confirm, DialogInterface.OnClickListener okListener) {
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme))
				.setTitle(getString(title))
				.setMessage(getString(text))
				.setPositiveButton(getString(confirm), okListener)
				.setCancelable(false)
				.create();
		dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(final DialogInterface dialog) { }
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(final DialogInterface dialog) { }
		});
		return dialog;
	}

	public void openStore() {
		// Tries the market scheme first; if starting it throws, the web store page is tried, and a
		// second failure is ignored.
		try {
			startActivity(buildMarketIntent("market://details"));
		} catch (Exception e) {
			try {
				startActivity(buildMarketIntent("https://play.google.com/store/apps/details"));
			} catch (Exception ignored) {}
		}
	}

	@Override public void onBackPressed() {
		if (exitPending) {
			super.onBackPressed();
		} else {
			exitPending = true;
			showToast(getString(R.string.backtoexit), Toast.LENGTH_SHORT);
			new Handler().postDelayed(new Runnable() {
				@Override public void run() { exitPending = false; }
			}, 2000);
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"}) @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Mode 0 is MODE_PRIVATE.
		prefs = getSharedPreferences("AtasoyWeb-IMM", 0);
		context = this;
		resolver = getContentResolver();
		// Purchase state starts from the saved flag until a billing callback updates it.
		purchased = prefs.getBoolean("pr", false);
		// The callback clears purchaseInProgress, shows a thanks dialog with a store link on code
		// 0, a cancelled toast on 1 and an error toast otherwise, then passes the list to
		// checkPurchases.
		billingClient = com.android.billingclient.api.b.a(this).a(new h() {
			@Override public void a(int responseCode, List<g> purchases) {
				purchaseInProgress = false;
				if (responseCode == 0) {
					createDialog(R.string.purchasedThanks, R.string.rateApp, R.string.btnYes, R.string.btnNo, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.openStore();
						}
					}, null).show();
				} else {
					showToastRes(responseCode == 1 ? R.string.billingCancelled : R.string.billingErr, Toast.LENGTH_LONG);
				}
				checkPurchases(purchases);
			}
		}).a();
		// On code 0 this queries 'inapp' purchases and checks them; it is passed when the page
		// sends 'loaded' and when launchPurchase retries.
		billingListener = new d() {
			@Override public void a(int responseCode) {
				if (responseCode == 0) {
					List<g> purchasesList = billingClient.a("inapp").a();
					checkPurchases(purchasesList);
				}
			}
			@Override public void a() { }
		};
		webView = findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		// JavaScript must be on for the alert commands and for runScript.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCachePath(appCachePath);
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDatabaseEnabled(true);
		// A database path is set only before KitKat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			webSettings.setDatabasePath(getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());

		webView.setWebViewClient(new AppWebViewClient());
		// The page sends its commands to the app through alert() messages
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Commands match by prefix in this order. spapp takes the inverse flag at index 5
				// and the lists from index 6, so 'spapp1,-a;,-b' gives inverse true. im, ks and sl
				// take one digit at index 2, so 'im3' writes both policies.
				if (message.startsWith("errenableim")) showToastRes(R.string.errEnableIM, Toast.LENGTH_LONG);
				else if (message.startsWith("errenableserv")) showToastRes(R.string.errEnableServ, Toast.LENGTH_LONG);
				else if (message.startsWith("errgrantwss")) showToastRes(R.string.errGrantWSS, Toast.LENGTH_LONG);
				else if (message.equals("apps")) sendInstalledApps();
				else if (message.startsWith("spapp")) applyPolicyList(message.substring(6), message.charAt(5) == '1');
				else if (message.startsWith("im")) { applyPolicyControl(Integer.parseInt("" + message.charAt(2))); syncPolicyState(); }
				else if (message.startsWith("ks")) { boolean enabled = message.charAt(2) == '1'; if (prefs.getBoolean("ks", false) != enabled) setImmersiveEnabled(enabled); }
				else if (message.startsWith("sl")) { boolean enabled = message.charAt(2) == '1'; if (prefs.getBoolean("sl", false) != enabled) setSoftLock(enabled); }
				else if (message.startsWith("accint")) { try { startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")); } catch(Exception e) { showToastRes(R.string.accDisabled, Toast.LENGTH_LONG); } }
				else if (message.startsWith("checkwss")) { if (!hasWriteSecurePermission(true)) showToastRes(R.string.errGrantWSS, Toast.LENGTH_SHORT); }
				else if (message.equals("buy")) launchPurchase();
				else if (message.startsWith("loaded")) {
					String versionName = "1.0";
					try { versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
					runScript("setVersionName('" + versionName + "')");
					// Billing starts only after the page has loaded, so a purchase found by the
					// check can be reported with prStat.
					billingClient.a(billingListener);
				}
				else if (message.startsWith("anicompleted")) { animationDone = true; refreshState(); }
				// Every alert is confirmed and consumed, so the page never shows a dialog and its
				// alert call returns.
				result.confirm();
				return true;
			}
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// Any confirm() in the page gets false without a dialog.
				result.cancel();
				return true;
			}
		});
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The Turkish page is chosen by the locale's country code, not its language.
		webView.loadUrl(Locale.getDefault().getCountry().equalsIgnoreCase("tr") ? indexUrlTr : indexUrl);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// The permission poll ends with the screen, so it no longer holds it.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		// Releases the billing client; any exception is ignored.
		try { billingClient.b(); } catch(Exception ignored) {}
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the latest intent so getIntent returns it.
		if (intent != null) setIntent(intent);
	}

	@Override protected void onResume() {
		super.onResume();
		// State refreshes on every resume once the animation has finished.
		refreshState();
		// The 'dex' flag is cleared with commit before the dialog, so it shows once each time the
		// flag is set, and not during or after a purchase.
		if (prefs.getBoolean("dex", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dex", false);
			editor.commit();
			if (!purchaseInProgress && !purchased)
				createDialog(R.string.demoDTitle, R.string.demoDCont, R.string.btnOk, null).show();
		}
	}

	public void runScript(final String script) {
		// Posting to the WebView's thread lets callbacks from any thread use this;
		// evaluateJavascript runs on KitKat and later, a javascript: URL before that.
		webView.post(new Runnable() {
			@Override public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) webView.evaluateJavascript(script, null);
				else webView.loadUrl("javascript:" + script);
			}
		});
	}
}
