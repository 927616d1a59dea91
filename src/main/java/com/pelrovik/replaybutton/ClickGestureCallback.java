package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

/**
 * A tap recorded on a recorder target has been passed to the app below: the target closes its
 * gap again.
 */
class ClickGestureCallback extends AccessibilityService.GestureResultCallback {
    final AccService accService;

    ClickGestureCallback(AccService accService) {
        this.accService = accService;
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        accService.setRecorderOverlayState(accService.selectedOverlay, true);
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        accService.setRecorderOverlayState(accService.selectedOverlay, true);
    }
}
