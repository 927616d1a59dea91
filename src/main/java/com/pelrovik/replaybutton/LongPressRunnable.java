package com.pelrovik.replaybutton;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.util.Log;

// Longpress implementation

/**
 * Automatic long press handler
 *
 */
class LongPressRunnable implements Runnable {
    private final AccService accService;
    LongPressRunnable(AccService accService) {
        this.accService = accService;
    }

    /**
     * Clears fadingIn, then sends the pending press at most once.
     */
    @Override
    public void run() {
        accService.fadingIn = false;
        if (AccService.LOG) Log.d("MotionScroll", "wasLongpressing = "
                + accService.fadingIn);
        if (accService.pendingLongPress) {
            if (AccService.LOG) Log.d("MotionScroll", "longpress = "
                    + accService.pendingLongPress);
            // execute click
            accService.gestureBuilder = new GestureDescription.Builder();
            // The path is a single point, so the stroke is a stationary touch at lastTouchX,lastTouchY. It
            // starts at 0 ms and lasts 20 ms.
            accService.path = new Path();
            accService.path.moveTo(accService.lastTouchX, accService.lastTouchY);
            accService.gestureBuilder.addStroke(new GestureDescription.StrokeDescription(accService.path, 0L, 20L));
            accService.gesture = accService.gestureBuilder.build();
            // Passing a null handler delivers longPressEndCallback on the main thread.
            accService.dispatchGesture(accService.gesture, accService.longPressEndCallback, null);

            if (AccService.LOG) {
                Log.d("MotionScroll", "automatic long press END gesture dispatched");
            }

            // Clearing this flag makes a repeated run send nothing.
            accService.pendingLongPress = false;
        }
    }

}
