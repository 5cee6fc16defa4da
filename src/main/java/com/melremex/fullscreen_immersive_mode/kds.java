/*
 * Runs as an accessibility service that hides the status bar, the navigation bar or both by
 * writing the global policy_control setting, and clears that setting while an editable field holds
 * input focus. onServiceConnected loads the mode, flags and package policies from shared
 * preferences into static fields, registers the receivers and chooses which events arrive. Each
 * event then goes through handleFocusEvent, which uses findEventFocus and the policyOverridden
 * flag so the setting is cleared once on entering a text field and written once on leaving it. A
 * local "dt" broadcast starts or cancels a 30-second timer that sets immersiveEnabled to false.
 */
package com.melremex.fullscreen_immersive_mode;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Timer;
import java.util.TimerTask;

public class kds extends AccessibilityService {

    /**
     * Static, so the values are shared by every instance; while immersiveEnabled is false every
     * accessibility event is ignored.
     */
    public static boolean immersiveEnabled = false;
    public static boolean reapplyOnScreen = false;

    public static String statusPolicy = "";
    public static String navigationPolicy = "";

    /**
     * 0 means off, 1 writes only the status rule, 2 only the navigation rule, and 3 both; any
     * other non-zero value leaves the setting untouched when enabling.
     */
    public static int immersiveMode;

    AccessibilityNodeInfo focusedNode;
    boolean connected = false;
    /**
     * True while the setting has been cleared because an editable node has focus; focusedNode
     * holds that node.
     */
    boolean policyOverridden = false;

    ContentResolver resolver;
    Timer timer;
    BroadcastReceiver countdownReceiver;

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!reapplyOnScreen)
                return;
            // Screen on writes the setting from the current mode and screen off clears it, without
            // looking at immersiveEnabled or policyOverridden.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                applyPolicy(true);
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                applyPolicy(false);
        }
    };

    private AccessibilityNodeInfo findEventFocus(AccessibilityEvent event) {
        AccessibilityNodeInfo focused;
        // For a click, the search starts from the root of the active window instead of the event
        // source, after a 100 ms pause that blocks the calling thread.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
            focused = getRootInActiveWindow();
            if (focused == null)
                return null;
        } else {
            focused = event.getSource();
            if (focused == null)
                return null;
            // Returns the source directly when it is itself the focused editable node; otherwise
            // its subtree is searched for input focus, which may give null.
            if (focused.isFocused() && focused.isEditable())
                return focused;
        }
        return focused.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
    }

    private void applyPolicy(boolean enabled) {
        try {
            if (enabled && immersiveMode != 0) {
                if (immersiveMode == 1) {
                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=" + statusPolicy);
                } else if (immersiveMode == 2) {
                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.navigation=" + navigationPolicy);
                } else if (immersiveMode == 3) {
                    // With mode 3 and both policies "apps", the value written is
                    // "immersive.status=apps:immersive.navigation=apps".
                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=" + statusPolicy + ":immersive.navigation=" + navigationPolicy);
                }
            } else {
                // Used both for disabling and for mode 0; any exception from the write is
                // swallowed, so callers never see a failure.
                Settings.Global.putString(getContentResolver(), "policy_control", "null*");
            }
        } catch (Exception e) {
        }
    }

    private void handleFocusEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo focused = findEventFocus(event);
        // Only the first such event clears the setting; later ones just replace focusedNode.
        if (focused != null && focused.isFocused() && focused.isEditable()) {
            focusedNode = focused;
            if (!policyOverridden) {
                applyPolicy(false);
                policyOverridden = true;
            }
        } else if (policyOverridden) {
            // Leaving counts only when the stored node, refreshed from the current window, has
            // lost focus or can no longer be refreshed.
            if (focusedNode == null || (focusedNode.refresh() && focusedNode.isFocused()))
                return;

            applyPolicy(true);
            policyOverridden = false;
            focusedNode = null;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!immersiveEnabled)
            return;

        handleFocusEvent(event);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // The manager outlives this instance, so its "dt" receiver goes with it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countdownReceiver);
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        // Keeps a second connection from registering the receivers again.
        if (connected)
            return;

        kds service = this;

        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(countdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every "dt" broadcast cancels the pending countdown; only a "c" extra of "a"
                // starts a new one.
                if (timer != null)
                    timer.cancel();

                String controller = intent.getStringExtra("c");
                if (controller.equals("a")) {
                    // After 30 seconds the service switches itself off and opens the main screen
                    TimerTask timerTask = new TimerTask() {
                        public void run() {
                            immersiveEnabled = false;

                            // Runs on the timer's own thread; commit writes both flags
                            // synchronously before the activity starts.
                            SharedPreferences pref = getSharedPreferences("AtasoyWeb-IMM", 0);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("ks", false);
                            editor.putBoolean("dex", true);
                            editor.commit();

                            Intent i = new Intent(service, MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    };

                    timer = new Timer("st");
                    timer.schedule(timerTask, 30000L);
                }
            }
        }, new IntentFilter("dt"));

        resolver = getContentResolver();

        SharedPreferences pref = getSharedPreferences("AtasoyWeb-IMM", 0);
        immersiveMode = pref.getInt("immode", 0);
        // Both flags can be true only while immersive mode is on, as the main screen keeps them.
        boolean modeOn = immersiveMode != 0;
        // With no stored "immode" the mode is 0, so both flags are false whatever their stored
        // values.
        immersiveEnabled = modeOn && pref.getBoolean("ks", false);
        reapplyOnScreen = modeOn && pref.getBoolean("sl", false);

        statusPolicy = pref.getString("impas", "apps,-com.google.android.googlequicksearchbox");
        navigationPolicy = pref.getString("impan", "apps,-com.google.android.googlequicksearchbox");

        boolean pr = pref.getBoolean("pr", false);
        // Sent after the "dt" receiver is registered, so that receiver starts the countdown; a
        // true "pr" skips it.
        if (immersiveEnabled && !pr) {
            Intent idex = new Intent("dt");
            idex.putExtra("c", "a");
            manager.sendBroadcast(idex);
        }

        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Events of one type arrive at most once per 250 ms; eventTypes starts at zero, so these
        // four types are the whole set.
        info.notificationTimeout = 250;
        info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
        info.eventTypes |= AccessibilityEvent.TYPE_VIEW_FOCUSED;
        info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        setServiceInfo(info);
        connected = true;
    }
}
