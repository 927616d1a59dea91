/*
 * Robolectric tests of AccService's record mode: starting a recording from the panel, tapping
 * through the recorder target, recording a back action, stopping, the slot-suffixed preferences
 * that are saved, and replaying them from the volume key. Every wait is made with
 * ShadowLooper.idleMainLooper, so intervals are checked to the millisecond. The dispatched-gesture
 * list is never cleared, so counts made during replay include the gestures sent while recording.
 * Touches, panel taps and key presses go through the Host and ClickingTest helpers.
 */
package com.pelrovik.replaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, the app's clock is the looper's clock
@Config(instrumentedPackages = "com.pelrovik.replaybutton")
public class RecordingTest {
    /**
     * Taps the centre of the first recorder overlay: half of recorderWidth is added to the
     * target's position. Down and up land on the same spot, so this is a tap and not the drag
     * tested in draggedRecorderTargetMovesWithoutRecording.
     */
    private static void tapRecorder(AccService service) {
        AccService.RecorderOverlay target = service.recorderOverlays.get(0);
        int half = service.recorderWidth / 2;
        Host.touch(target.view, MotionEvent.ACTION_DOWN, target.x + half, target.y + half, half, half);
        Host.touch(target.view, MotionEvent.ACTION_UP, target.x + half, target.y + half, half, half);
    }

    private static List<Integer> globalActions(AccService service) {
        // Robolectric's shadow keeps, in order, every global action the service performed, so
        // tests can count back actions.
        return ((ShadowAccessibilityService) Shadow.extract(service)).getGlobalActionsPerformed();
    }

    @Test
    public void recordedTapsAndBackAreSavedAndReplayed() {
        AccService service = Host.inApp("record_mode_0", true);
        Host.tapPanel(service, 0);
        assertTrue(service.recording);
        assertEquals(View.VISIBLE, service.recorderOverlays.get(0).layout.getVisibility());

        // The expected description of the first replayed tap is the same as that of the tap
        // dispatched while recording.
        String centre = "160,235/" + service.recordDuration;
        tapRecorder(service);
        // the tap goes through the target's gap to the app below
        assertEquals(View.VISIBLE, service.recorderOverlays.get(0).hintView.getVisibility());
        assertEquals(centre, ClickingTest.point(ClickingTest.dispatched(service).get(0).description()));
        // About 300 ms pass before the second tap, so the interval saved for event 1 must be at
        // least 300 and below 400.
        ClickingTest.complete(service, 300);
        assertEquals(View.GONE, service.recorderOverlays.get(0).hintView.getVisibility());
        tapRecorder(service);
        ClickingTest.complete(service, 200);
        Host.tapPanel(service, 3);
        Host.tapPanel(service, 2);
        // The first 3-then-2 pair performs one back action, which is recorded as the third event.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), globalActions(service));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The same pair, pressed again after 100 ms, now ends recording, as the next assertions
        // check.
        Host.tapPanel(service, 3);
        Host.tapPanel(service, 2);
        assertFalse(service.recording);
        assertEquals(View.GONE, service.recorderOverlays.get(0).layout.getVisibility());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("has_recorded_0", false));
        // Three events are saved: two taps and the back.
        assertEquals(3, prefs.getInt("clicks_recorded_0", 0));
        int gap = prefs.getInt("rec_interval-0:1_0", 0);
        assertTrue(gap >= 300 && gap < 400);
        // Event 2, the back, is stored with type 2.
        assertEquals(2, prefs.getInt("rec_type-0:2_0", 0));

        // back in the app the recording is loaded from the slot and replayed by the volume key
        Host.showApp(service, "com.example.other");
        Host.showApp(service, Host.APP);
        Host.tapPanel(service, 0);
        assertTrue(service.activated);
        ClickingTest.key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Two gestures came from recording and one from the first replayed tap, so the count is 3
        // as soon as the key goes down.
        assertEquals(3, ClickingTest.dispatched(service).size());
        // The second tap is due exactly gap ms later, so at gap - 1 nothing new has been sent.
        ShadowLooper.idleMainLooper(gap - 1, TimeUnit.MILLISECONDS);
        assertEquals(3, ClickingTest.dispatched(service).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(4, ClickingTest.dispatched(service).size());
        assertEquals(centre, ClickingTest.point(ClickingTest.dispatched(service).get(3).description()));
        ShadowLooper.idleMainLooper(prefs.getInt("rec_interval-0:2_0", 0), TimeUnit.MILLISECONDS);
        // One back came from recording and one from replay.
        assertEquals(2, globalActions(service).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The key is never released, yet the timer stops after the last recorded event, so replay
        // runs once and does not loop.
        assertFalse(service.timerRunning);
        assertEquals(4, ClickingTest.dispatched(service).size());
    }

    @Test
    public void replayKeepsItsIntervalsWhateverTheClickIntervalAndEndsWithTheKey() {
        // With a click interval of 0 or 20, replay still follows the saved 300 ms intervals.
        for (int interval : new int[] {0, 20}) {
            AccService service = Host.inApp("interval_0", interval, "record_mode_0", true, "activated_0", true,
                    "has_recorded_0", true, "clicks_recorded_0", 3, "rec_interval-0:1_0", 300, "rec_interval-0:2_0", 300);
            ClickingTest.key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(1, ClickingTest.dispatched(service).size());
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(2, ClickingTest.dispatched(service).size());
            // Releasing the key before the third event, which is due at 600 ms, ends replay with
            // only two taps sent.
            ClickingTest.key(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(service.timerRunning);
            assertEquals(2, ClickingTest.dispatched(service).size());
        }
    }

    @Test
    public void stoppingFromTheBottomQuarterSavesWithHideOnScroll() {
        // Written before the service is created, so it is in place when recording starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_hide_on_scroll", true).commit();
        AccService service = Host.inApp("record_mode_0", true);
        Host.tapPanel(service, 0);
        tapRecorder(service);
        // Here a single press of panel 3 stops recording and saves it, unlike the 3-then-2 pair
        // used above.
        Host.tapPanel(service, 3);
        assertFalse(service.recording);
        assertTrue(service.hasRecorded);
    }

    @Test
    public void draggedRecorderTargetMovesWithoutRecording() {
        AccService service = Host.inApp("record_mode_0", true);
        Host.tapPanel(service, 0);
        AccService.RecorderOverlay target = service.recorderOverlays.get(0);
        int x = target.x;
        Host.touch(target.view, MotionEvent.ACTION_DOWN, x + 5, target.y + 5, 5, 5);
        Host.touch(target.view, MotionEvent.ACTION_MOVE, x + 55, target.y + 5, 5, 5);
        Host.touch(target.view, MotionEvent.ACTION_UP, x + 55, target.y + 5, 5, 5);
        // Moving the pointer 50 px shifts the target by 50.
        assertEquals(x + 50, target.x);
        // A drag only repositions the target and adds no recorded event.
        assertTrue(service.recordedEvents.isEmpty());
    }
}
