/*
 * Robolectric tests of the floating panel and the click targets the service adds over a chosen
 * app, and of the broadcast commands it accepts. Most tests connect through Host.inApp with
 * optional per-app values, act with Host.touch, Host.tapPanel or drag, and then check the
 * service's fields and the _0 values saved for app 0. The panel's quarters are separate controls
 * from top to bottom: activate, target 2 or the upgrade popup, the menu, and docking. The
 * assertions assume a screen 320 pixels wide.
 */
package com.pelrovik.replaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLooper;

import com.pelrovik.volumekeyclicker.R;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent nextActivity() {
        // Returns the next activity start recorded by the application's shadow and takes it off
        // the queue, so each call yields a later intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drag(View view, int fromX, int fromY, int toX, int toY, int x, int y) {
        Host.touch(view, MotionEvent.ACTION_DOWN, fromX, fromY, x, y);
        // A full second passes between press and move, which the service needs before it treats
        // the touch as a drag; the local (x, y) stays fixed while the raw point moves.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.touch(view, MotionEvent.ACTION_MOVE, toX, toY, x, y);
        Host.touch(view, MotionEvent.ACTION_UP, toX, toY, x, y);
    }

    @Test
    public void panelShowsInAChosenAppAndLeavesWithIt() {
        // With no saved values, APP is new to the service.
        AccService service = Host.inApp();
        assertNotNull(service.panelView);
        // the panel and target 1 beside the REC frame and the recorder target's two windows
        assertEquals(5, ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().size());
        // a new app gets the defaults and is saved as app 0
        assertEquals(1, prefs().getInt("num_apps", 0));
        assertEquals(Host.APP, prefs().getString("pname_0", ""));
        // A new app's target 1 starts centred: 320/2 minus half of gripSize puts its middle on the
        // screen's middle.
        assertEquals(320 / 2 - service.gripSize / 2, prefs().getInt("click_pos_x_0", -1));
        Host.showApp(service, "com.example.other");
        assertNull(service.panelView);
        // Leaving the app removes two of the five windows and keeps three.
        assertEquals(3, ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().size());
    }

    @Test
    public void panelReturnsWhereTheAppLeftIt() {
        // Saved positions are used unchanged when the app returns; click1PosY comes from
        // click_pos_y_0.
        AccService service = Host.inApp("panel_pos_x_0", 100, "panel_pos_y_0", 50, "click_pos_x_0", 200, "click_pos_y_0", 300);
        assertEquals(100, service.panelPosX);
        assertEquals(50, service.panelPosY);
        assertEquals(300, service.click1PosY);
    }

    @Test
    public void heldPanelIsDraggedClampedAndSaved() {
        AccService service = Host.inApp();
        // The drag grips the panel 10 pixels in and ends at x 5000, far past the right edge, and y
        // 200.
        drag(service.panelView, 10, service.panelPosY + 10, 5000, 200, 10, 10);
        assertFalse(service.dragging);
        // X is clamped so the panel keeps panelMargin from the right edge.
        assertEquals(320 - service.panelWidth - service.panelMargin, service.panelPosX);
        // Y follows the finger minus the 10-pixel grip offset, 200 - 10 = 190, and both clamped
        // values are saved.
        assertEquals(200 - 10, service.panelPosY);
        assertEquals(service.panelPosX, prefs().getInt("panel_pos_x_0", -1));
        assertEquals(190, prefs().getInt("panel_pos_y_0", -1));
    }

    @Test
    public void quickMoveDoesNotDragThePanel() {
        AccService service = Host.inApp();
        int y = service.panelPosY;
        // Without the one-second hold, a 90-pixel move is not a drag.
        Host.touch(service.panelView, MotionEvent.ACTION_DOWN, 10, y + 10, 10, 10);
        Host.touch(service.panelView, MotionEvent.ACTION_MOVE, 10, y + 100, 10, 10);
        Host.touch(service.panelView, MotionEvent.ACTION_UP, 10, y + 100, 10, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Even after a second passes, dragging stays off and the panel keeps its y.
        assertFalse(service.dragging);
        assertEquals(y, service.panelPosY);
    }

    @Test
    public void topQuarterActivatesAndDeactivates() {
        AccService service = Host.inApp();
        Host.tapPanel(service, 0);
        assertTrue(service.activated);
        // Activation is saved per app in activated_0.
        assertTrue(prefs().getBoolean("activated_0", false));
        // Activating hides target 1's layout.
        assertEquals(View.GONE, service.click1Layout.getVisibility());
        Host.tapPanel(service, 0);
        assertFalse(service.activated);
    }

    @Test
    public void secondQuarterOpensTheUpgradePopupWhenUnpaid() {
        AccService service = Host.inApp();
        Host.tapPanel(service, 1);
        Intent intent = nextActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // This is the same popup extra MainActivityTest uses to show the upgrade text.
        assertTrue(intent.getBooleanExtra("popup", false));
        assertFalse(service.click2Exists);
    }

    @Test
    public void secondQuarterAddsAndRemovesTarget2WhenPaid() {
        // With paid committed before connecting, the second quarter toggles target 2 and saves its
        // flag each time.
        prefs().edit().putBoolean("paid", true).commit();
        AccService service = Host.inApp();
        Host.tapPanel(service, 1);
        assertTrue(service.click2Exists);
        assertTrue(prefs().getBoolean("click2_exists_0", false));
        // Target 2 starts centred the same way as target 1.
        assertEquals(320 / 2 - service.gripSize / 2, prefs().getInt("click2_pos_x_0", -1));
        Host.tapPanel(service, 1);
        assertFalse(service.click2Exists);
        assertFalse(prefs().getBoolean("click2_exists_0", true));
    }

    @Test
    public void thirdQuarterOpensTheMenuThatSavesForTheService() {
        AccService service = Host.inApp("interval_0", 30);
        // The third quarter starts the menu with the app's current values as extras, here interval
        // 30.
        Host.tapPanel(service, 2);
        Intent intent = nextActivity();
        assertEquals(30, intent.getIntExtra("interval", 0));
        ContextMenuActivity menu = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup().get();
        ((EditText) menu.findViewById(R.id.editText)).setText("55");
        // editText holds the interval; Save writes interval_0 and finishes the menu.
        menu.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
        assertEquals(55, prefs().getInt("interval_0", 0));
        // the menu was a window of this app; back in the game the new value is used
        Host.showApp(service, RuntimeEnvironment.getApplication().getPackageName());
        Host.showApp(service, Host.APP);
        // clickInterval is checked only after the switch away and back.
        assertEquals(55, service.clickInterval);
    }

    @Test
    public void menuKeepsTheFreeTierLimitsAndCancelDropsEdits() {
        AccService service = Host.inApp("interval_0", 30);
        Host.tapPanel(service, 2);
        Intent intent = nextActivity();
        ContextMenuActivity menu = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup().get();
        ((EditText) menu.findViewById(R.id.editText2)).setText("20000");
        // editText2 holds the length; a length of 20000 makes Save show the first upgrade text
        // instead of saving.
        menu.findViewById(R.id.buttonSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.upgrade_popup_text), shadowOf(dialog).getMessage().toString());
        ((EditText) menu.findViewById(R.id.editText2)).setText("100");
        ((EditText) menu.findViewById(R.id.editText)).setText("1");
        menu.findViewById(R.id.buttonSave).performClick();
        // With the length allowed, an interval of 1 hits a separate limit with its own text.
        assertEquals(menu.getString(R.string.upgrade_popup_text2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancel finishes without writing.
        menu.findViewById(R.id.buttonCancel).performClick();
        assertTrue(menu.isFinishing());
        // len_0 was never saved, and interval_0 keeps 30.
        assertFalse(prefs().contains("len_0"));
        assertEquals(30, prefs().getInt("interval_0", 0));
    }

    @Test
    public void bottomQuarterDocksAndASidewaysSwipeUndocks() {
        AccService service = Host.inApp("panel_pos_x_0", 40, "panel_pos_y_0", 50);
        // a quick sideways flick on the undocked panel leaves it where it is
        Host.touch(service.panelView, MotionEvent.ACTION_DOWN, 42, 60, 2, 10);
        // The up comes at once, with no hold, 98 pixels to the right, and panelPosX stays 40.
        Host.touch(service.panelView, MotionEvent.ACTION_UP, 140, 62, 100, 12);
        assertEquals(40, service.panelPosX);
        Host.tapPanel(service, 3);
        assertTrue(service.hidden);
        // Docking moves the panel to x 0.
        assertEquals(0, service.panelPosX);
        // The old x of 40 is kept for undocking, and hidden_0 is saved.
        assertEquals(40, service.panelPosXOld);
        assertTrue(prefs().getBoolean("hidden_0", false));
        // a tap on the docked panel does nothing
        Host.tapPanel(service, 0);
        assertFalse(service.activated);
        // The same quick sideways swipe, now starting on the docked panel, undocks it.
        Host.touch(service.panelView, MotionEvent.ACTION_DOWN, 2, 60, 2, 10);
        Host.touch(service.panelView, MotionEvent.ACTION_UP, 100, 62, 100, 12);
        // Undocking restores x 40.
        assertFalse(service.hidden);
        assertEquals(40, service.panelPosX);
    }

    @Test
    public void target1IsDraggedClampedAndSaved() {
        AccService service = Host.inApp();
        int x = service.click1PosX, y = service.click1PosY;
        // Target 1 is dragged by its first child using the held drag.
        drag(service.click1Layout.getChildAt(0), x + 5, y + 5, 1000, y + 105, 5, 5);
        // X is clamped so the whole target stays on screen, 320 - gripSize.
        assertEquals(320 - service.gripSize, service.click1PosX);
        // Y moves by the full 100 pixels and is saved.
        assertEquals(y + 100, service.click1PosY);
        assertEquals(y + 100, prefs().getInt("click_pos_y_0", -1));
    }

    @Test
    public void target3DroppedOnThePanelIsRemoved() {
        // The panel sits in the top-left corner, so dropping target 3 at (15, 25) lands on it.
        AccService service = Host.inApp("panel_pos_x_0", 0, "panel_pos_y_0", 0,
                "click3_exists_0", true, "click3_pos_x_0", 200, "click3_pos_y_0", 300);
        View target3 = service.click3Layout.getChildAt(0);
        Host.touch(target3, MotionEvent.ACTION_DOWN, 205, 305, 5, 5);
        // While target 3 is held, the panel shows panelCloseIcon.
        assertEquals(service.panelCloseIcon, ((android.graphics.drawable.BitmapDrawable) service.panelView.getDrawable()).getBitmap());
        Host.touch(target3, MotionEvent.ACTION_MOVE, 15, 25, 5, 5);
        Host.touch(target3, MotionEvent.ACTION_UP, 15, 25, 5, 5);
        // Dropping removes target 3: its flag is cleared, saved as false, and its layout is
        // detached.
        assertFalse(service.click3Exists);
        assertFalse(prefs().getBoolean("click3_exists_0", true));
        assertNull(service.click3Layout.getParent());
    }

    @Test
    public void commandsAct() {
        AccService service = Host.inApp();
        // recents performs the global recents action.
        send("recents");
        assertTrue(((ShadowAccessibilityService) Shadow.extract(service)).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_RECENTS));
        prefs().edit().putBoolean("pref_symbols", false).commit();
        // refresh_values rereads the global settings, and with pref_symbols off the panel goes
        // away.
        send("refresh_values");
        assertNull(service.panelView);
        prefs().edit().putStringSet("whitelist_vertical", java.util.Collections.singleton("com.example.other")).commit();
        // refresh_lists rereads the chosen apps; once symbols are back on, the newly chosen app
        // shows the panel.
        send("refresh_lists");
        prefs().edit().putBoolean("pref_symbols", true).commit();
        send("refresh_values");
        Host.showApp(service, "com.example.other");
        assertNotNull(service.panelView);
        prefs().edit().putString("pref_size", "0").commit();
        // pref_size "0" gives the smallest panel after refresh_graphics, 320/15 = 21 pixels wide.
        send("refresh_graphics");
        assertEquals(320 / 15, service.panelIcon.getWidth());
        // The flag is set by hand, with no taps behind it, and deactivate clears it.
        service.timerRunning = true;
        send("deactivate");
        assertFalse(service.timerRunning);
    }

    @Test
    public void configurationChangeRelaysTheOverlays() {
        AccService service = Host.inApp();
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        // New qualifiers plus the configuration broadcast make the service measure again: width
        // 480, a default panel of 480/8 = 60, and the panel shown again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(480, service.width);
        assertEquals(480 / 8, service.panelWidth);
        assertNotNull(service.panelView);
    }

    @Test
    public void screenOffStopsTheTimer() {
        AccService service = Host.inApp();
        service.timerRunning = true;
        // The screen-off broadcast clears the running flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.timerRunning);
    }

    static void send(String command) {
        // Commands are broadcast on the service's action with a command extra; idling lets the
        // receiver act before send returns, and ClickingTest uses it too.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE").putExtra("command", command));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
