package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * One tick of the click timer. It taps once (or, in record mode, replays the next recorded
 * event) and posts itself again until the count is reached or the key has ended it.
 */
class GestureTimerTask implements Runnable {
    final AccService accService;

    GestureTimerTask(AccService accService) {
        this.accService = accService;
    }

    @Override
    public void run() {
        if (!accService.timerRunning) return;
        if (accService.recordMode) {
            playNextEvent();
            return;
        }
        ArrayList<GestureDescription> gestures = accService.keycode == KeyEvent.KEYCODE_VOLUME_UP
                ? accService.volumeUpGestures : accService.volumeDownGestures;
        if (accService.longPressActive) {
            // Interval 0: one long press, held until the key dispatches its end gesture
            if (accService.pendingLongPress) {
                accService.pendingLongPress = false;
                accService.dispatchGesture(gestures.get(0), accService.longPressCallback, null);
            }
            return;
        }
        if (accService.pendingLongPress || accService.clickCounter >= accService.clickLimit) {
            accService.stopTimer(false);
            return;
        }
        // A tap is dispatched only after the previous one has ended
        if (accService.canStart) {
            accService.canStart = false;
            accService.performGesture(accService.clickCounter % gestures.size());
            accService.clickCounter++;
        }
        accService.handler.postDelayed(this, accService.clickIntervalEach);
    }

    private void playNextEvent() {
        // A replay follows its recorded intervals whatever the click interval: no long press is
        // held, and only the key's end (pendingLongPress) stops it early
        if (accService.longPressActive) accService.longPressActive = accService.pendingLongPress = false;
        if (accService.recordedEvents.isEmpty()) {
            accService.loadRecording(accService.currentAppIndex, accService.currentSlot);
        }
        int size = accService.recordedEvents.size();
        if (size == 0 || accService.pendingLongPress || accService.clickCounter >= accService.playbackLength * size) {
            accService.stopTimer(false);
            return;
        }
        AccService.RecordedEvent event = accService.recordedEvents.get(accService.clickCounter % size);
        if (event.type == AccService.GestureType.BACK_KEY) {
            accService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        } else {
            accService.dispatchGesture(event.gesture, accService.replayCallback, null);
        }
        if (AccService.LOG) Log.d("MotionScroll", "played event " + accService.clickCounter);
        accService.clickCounter++;
        accService.handler.postDelayed(this, accService.recordedEvents.get(accService.clickCounter % size).intervalMs);
    }
}
