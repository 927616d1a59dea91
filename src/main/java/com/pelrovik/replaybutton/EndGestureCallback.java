package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

/**
 * The end gesture of an automatic long press has been carried out.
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
