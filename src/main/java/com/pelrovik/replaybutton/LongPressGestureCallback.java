package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

/**
 * The held long press has ended (the key dispatched its end gesture): the
 * clicking stops.
 */
class LongPressGestureCallback extends AccessibilityService.GestureResultCallback {
    final AccService accService;

    LongPressGestureCallback(AccService accService) {
        this.accService = accService;
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        accService.stopTimer(false);
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        accService.stopTimer(false);
    }
}
