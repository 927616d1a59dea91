package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

/**
 * A gesture with nothing to follow it has ended (the end gesture of an automatic long press, or a
 * replayed gesture of a recording): the next one may start.
 */
class EndGestureCallback extends AccessibilityService.GestureResultCallback {
    final AccService accService;

    EndGestureCallback(AccService accService) {
        this.accService = accService;
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        accService.canStart = true;
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        accService.canStart = true;
    }
}
