package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

/**
 * A replayed gesture of a recording has ended.
 */
class PreviousEndGestureCallback extends AccessibilityService.GestureResultCallback {
    final AccService accService;

    PreviousEndGestureCallback(AccService accService) {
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
