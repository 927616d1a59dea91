/*
 * Test helper that plays the system's part around AccService. It creates the service with
 * Robolectric, registers a fake accessibility connection, writes the app's saved state into the
 * default shared preferences, and reports window changes. inApp is the usual entry point: commit
 * the preferences, then connectService, then showApp, so the values are in place before the
 * service starts and the app is in front afterwards.
 */
package com.pelrovik.replaybutton;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part: it creates and connects AccService, and brings apps to the front.
 */
final class Host {
    private Host() {
    }

    /** The system's end of the service's connection: it keeps the service info. */
    static final class Connection extends IAccessibilityServiceConnection.Default {
        /**
         * Starts as an empty info object, so a read before any set gets an object rather than
         * null.
         */
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Override
        public AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Override
        public void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    static AccService connectService() {
        // Overlay permission is granted first, since the service adds its panel as overlay
        // windows.
        ShadowSettings.setCanDrawOverlays(true);
        // The device's home screen
        ResolveInfo home = new ResolveInfo();
        // A launcher activity is registered for MAIN with the HOME category, so a lookup of the
        // home screen finds a package.
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        AccService service = Robolectric.setupService(AccService.class);
        // The connection is registered under id 1, and the same id goes into the service's private
        // mConnectionId, so the service's calls through its connection reach Connection.
        AccessibilityInteractionClient.addConnection(1, new Connection(), false);
        ReflectionHelpers.setField(service, "mConnectionId", 1);
        // Called directly, after the id is set, so the service starts up with a working
        // connection.
        service.onServiceConnected();
        return service;
    }

    static final String APP = "com.example.game";

    /** The service connected with APP chosen and in front; prefs hold what the app had saved. */
    static AccService inApp(Object... savedPrefs) {
        // Every run chooses APP in whitelist_vertical and turns pref_symbols on; PanelTest shows
        // that with pref_symbols off the panel goes away.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("whitelist_vertical", java.util.Collections.singleton(APP)).putBoolean("pref_symbols", true);
        // APP is recorded as app 0 only when values are given, so the _0 keys belong to it; with
        // no arguments the service meets APP as new, and PanelTest expects it then to save APP as
        // app 0 with defaults.
        if (savedPrefs.length > 0) editor.putInt("num_apps", 1).putString("pname_0", APP);
        // Arguments come as key, value pairs: a Boolean is stored as a boolean and any other value
        // must be an Integer or the cast throws; an odd count throws on the last key.
        for (int i = 0; i < savedPrefs.length; i += 2) {
            if (savedPrefs[i + 1] instanceof Boolean) editor.putBoolean((String) savedPrefs[i], (Boolean) savedPrefs[i + 1]);
            else editor.putInt((String) savedPrefs[i], (Integer) savedPrefs[i + 1]);
        }
        editor.commit();
        AccService service = connectService();
        showApp(service, APP);
        return service;
    }

    /** A tap on the given quarter (0 = top) of the panel. */
    static void tapPanel(AccService service, int quarter) {
        int x = service.panelWidth / 2;
        // y is the middle of the chosen quarter: for a height of 160, quarter 0 gives 160*1/8 = 20
        // and quarter 3 gives 160*7/8 = 140.
        int y = service.panelHeight * (2 * quarter + 1) / 8;
        touch(service.panelView, MotionEvent.ACTION_DOWN, service.panelPosX + x, service.panelPosY + y, x, y);
        touch(service.panelView, MotionEvent.ACTION_UP, service.panelPosX + x, service.panelPosY + y, x, y);
    }

    /** A touch event at the screen point (rawX, rawY) that lands at (x, y) inside the view. */
    static boolean touch(View view, int action, int rawX, int rawY, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        // obtain sets both raw and local coordinates to (rawX, rawY); offsetLocation then shifts
        // only the local ones to (x, y), leaving the raw values at the screen point.
        event.offsetLocation(x - rawX, y - rawY);
        boolean handled = view.dispatchTouchEvent(event);
        // Idling lets work posted by the touch handlers finish before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The window of the given app comes to the front. */
    static void showApp(AccService service, String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        shadowOf(service).setRootInActiveWindow(root);
        // The window-change event is the service's signal to look at the new root's package, and
        // idling lets it add or remove its windows before this returns.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
