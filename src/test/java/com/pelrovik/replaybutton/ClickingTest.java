/*
 * Robolectric tests of the clicking the service does on the volume keys. activatedPanel connects
 * AccService with the test app in front, the panel activated and target 1 at (100, 200), plus any
 * saved per-app values. key feeds in a key event, dispatched reads the gestures the shadow
 * recorded, and complete fires the last gesture's completion callback and then moves the clock
 * forward, which lets the service schedule its next tap. Gestures are compared as text through
 * point.
 */
package com.pelrovik.replaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClickingTest {
    static void key(AccService service, int action, int keycode) {
        service.onKeyEvent(new KeyEvent(action, keycode));
        // Draining the main looper lets work the service posts in reaction to the key finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ShadowAccessibilityService.GestureDispatch> dispatched(AccService service) {
        return ((ShadowAccessibilityService) Shadow.extract(service)).getGesturesDispatched();
    }

    /** The system carries out the last gesture, then the given time passes. */
    static void complete(AccService service, long millis) {
        List<ShadowAccessibilityService.GestureDispatch> gestures = dispatched(service);
        // Only the newest gesture gets its callback, because earlier ones were completed by
        // earlier calls; with nothing dispatched the index is -1 and this throws.
        ShadowAccessibilityService.GestureDispatch last = gestures.get(gestures.size() - 1);
        last.callback().onCompleted(last.description());
        // Advancing by exactly the interval lets a timer posted from onCompleted fire, while less
        // leaves it pending, as the first test shows with 99 ms and then 1 ms.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static String point(GestureDescription gesture) {
        RectF bounds = new RectF();
        // For a point-like path the bounds' left and top are the tap's coordinates, and the int
        // casts drop fractions: a 10 ms tap at (110.0, 210.0) becomes "110,210/10".
        gesture.getStroke(0).getPath().computeBounds(bounds, true);
        return (int) bounds.left + "," + (int) bounds.top + "/" + gesture.getStroke(0).getDuration();
    }

    private static AccService activatedPanel(Object... savedPrefs) {
        Object[] all = new Object[savedPrefs.length + 6];
        System.arraycopy(savedPrefs, 0, all, 6, savedPrefs.length);
        // The six activation entries go first and the caller's pairs after them, so Host.inApp
        // writes the caller's values last and a repeated key takes the caller's value.
        System.arraycopy(new Object[] {"activated_0", true, "click_pos_x_0", 100, "click_pos_y_0", 200}, 0, all, 0, 6);
        return Host.inApp(all);
    }

    @Test
    public void volumeUpTapsTarget1AtTheIntervalUntilTheKeyIsReleased() {
        AccService service = activatedPanel("interval_0", 100);
        // Taps are expected at the target's centre, its saved top-left corner plus half of
        // gripSize on each axis, and each lasts 10 ms.
        String centre = (100 + service.gripSize / 2) + "," + (200 + service.gripSize / 2) + "/10";
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, dispatched(service).size());
        // The key-down tap completes, but 99 ms is one short of the 100 ms interval, so no second
        // tap yet; the next millisecond sends it, and completing that plus 100 ms sends the third.
        complete(service, 99);
        assertEquals(1, dispatched(service).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        complete(service, 100);
        assertEquals(3, dispatched(service).size());
        for (ShadowAccessibilityService.GestureDispatch tap : dispatched(service)) {
            assertEquals(centre, point(tap.description()));
        }
        // Releasing the key ends the series: even after the last tap completes and 1000 ms pass,
        // no fourth tap appears and the timer flag is down.
        key(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        complete(service, 1000);
        assertEquals(3, dispatched(service).size());
        assertFalse(service.timerRunning);
    }

    @Test
    public void clickingStopsAfterTheCount() {
        // With len_0 at 2 the series stops by itself after the second tap, with no key-up at all.
        AccService service = activatedPanel("interval_0", 50, "len_0", 2);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        complete(service, 50);
        complete(service, 50);
        assertEquals(2, dispatched(service).size());
        assertFalse(service.timerRunning);
    }

    @Test
    public void withClickToEndASecondPressStopsIt() {
        // This setting is global rather than per app, so it is written directly instead of passed
        // to activatedPanel.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_click_to_end", true).commit();
        AccService service = activatedPanel("interval_0", 50);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // In this mode the key-up does not stop the series, and taps keep coming through two more
        // intervals.
        key(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        complete(service, 50);
        complete(service, 50);
        assertEquals(3, dispatched(service).size());
        // A second key-down ends it: no tap follows even after 200 ms.
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        complete(service, 200);
        assertEquals(3, dispatched(service).size());
        assertFalse(service.timerRunning);
    }

    @Test
    public void intervalZeroHoldsOneLongPressUntilTheKeyEndsIt() {
        // An interval of 0 switches to holding: one 60-second stroke is dispatched and nothing
        // else follows in five seconds.
        AccService service = activatedPanel("interval_0", 0);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, dispatched(service).size());
        String centre = (100 + service.gripSize / 2) + "," + (200 + service.gripSize / 2);
        assertEquals(centre + "/60000", point(dispatched(service).get(0).description()));
        // Key-up sends a second, 20 ms stroke at the same point.
        key(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(centre + "/20", point(dispatched(service).get(1).description()));
        // the end gesture cancels the held one
        ShadowAccessibilityService.GestureDispatch held = dispatched(service).get(0);
        // The test plays the system and reports the held stroke cancelled; the service must treat
        // that as the end of its run.
        held.callback().onCancelled(held.description());
        assertFalse(service.timerRunning);
    }

    @Test
    public void volumeDownTapsTarget2WithThePlaybackValues() {
        // Target 2 takes its pace from the playback values, not interval_0 and len_0: here 70 ms
        // between taps and 2 taps in total.
        AccService service = activatedPanel("click2_exists_0", true, "click2_pos_x_0", 10, "click2_pos_y_0", 20,
                "playback_rate_0", 70, "playback_len_0", 2);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        complete(service, 70);
        complete(service, 70);
        assertEquals(2, dispatched(service).size());
        // The second tap lands at target 2's centre, (10, 20) plus half of gripSize.
        assertEquals((10 + service.gripSize / 2) + "," + (20 + service.gripSize / 2) + "/10",
                point(dispatched(service).get(1).description()));
        assertFalse(service.timerRunning);
    }

    @Test
    public void randomRateSpreadsTheTapsAroundTheCentre() {
        // random_rate_0 lets each tap wander from the centre; the test only requires every tap
        // within half a gripSize of it on both axes.
        AccService service = activatedPanel("interval_0", 10, "random_rate_0", 100);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // One tap at key-down plus nine complete-and-wait rounds gives ten taps to sample.
        for (int i = 0; i < 9; i++) complete(service, 10);
        int cx = 100 + service.gripSize / 2, cy = 200 + service.gripSize / 2;
        java.util.Set<String> points = new java.util.HashSet<>();
        for (ShadowAccessibilityService.GestureDispatch tap : dispatched(service)) {
            RectF bounds = new RectF();
            tap.description().getStroke(0).getPath().computeBounds(bounds, true);
            assertTrue(Math.abs(bounds.left - cx) <= service.gripSize / 2 && Math.abs(bounds.top - cy) <= service.gripSize / 2);
            points.add(point(tap.description()));
        }
        // More than one distinct point shows the offsets really vary between taps.
        assertTrue(points.size() > 1);
    }

    @Test
    public void clickingInterruptedByAnotherChosenAppResumesOnlyInItsOwnApp() {
        AccService service = activatedPanel("interval_0", 50);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putStringSet(
                "whitelist_vertical", new java.util.HashSet<>(java.util.Arrays.asList(Host.APP, "com.example.other"))).commit();
        // refresh_lists makes the running service reread whitelist_vertical, so both apps are now
        // chosen.
        PanelTest.send("refresh_lists");
        Host.showApp(service, "com.example.other");
        Host.showApp(service, Host.APP);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Bringing the other chosen app to the front halts the series, and returning to the app it
        // started in starts it again.
        Host.showApp(service, "com.example.other");
        assertFalse(service.timerRunning);
        Host.showApp(service, Host.APP);
        assertTrue(service.timerRunning);
    }

    @Test
    public void pressOnThePanelStopsIt() {
        AccService service = activatedPanel("interval_0", 50);
        key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A tap near the panel's top-left corner stops the clicking but leaves the panel
        // activated.
        Host.touch(service.panelView, MotionEvent.ACTION_DOWN, service.panelPosX + 5, service.panelPosY + 5, 5, 5);
        Host.touch(service.panelView, MotionEvent.ACTION_UP, service.panelPosX + 5, service.panelPosY + 5, 5, 5);
        assertFalse(service.timerRunning);
        assertTrue(service.activated);
        // Completing the first tap and waiting 500 ms shows that no further tap was scheduled.
        complete(service, 500);
        assertEquals(1, dispatched(service).size());
    }
}
