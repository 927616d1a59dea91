package com.pelrovik.replaybutton;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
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
        ShadowSettings.setCanDrawOverlays(true);
        // The device's home screen
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        AccService service = Robolectric.setupService(AccService.class);
        AccessibilityInteractionClient.addConnection(1, new Connection(), false);
        ReflectionHelpers.setField(service, "mConnectionId", 1);
        service.onServiceConnected();
        return service;
    }

    /** The window of the given app comes to the front. */
    static void showApp(AccService service, String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
