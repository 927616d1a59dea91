package com.pelrovik.replaybutton;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler of the full-screen REC frame. While recording, a tap is recorded where it lands
 * and passed to the app below: the frame hides until the gesture has been carried out.
 */
class RecorderTouchListener implements View.OnTouchListener {
    final AccService accService;

    RecorderTouchListener(AccService accService) {
        this.accService = accService;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || !accService.recording) return true;
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        long interval = System.currentTimeMillis() - accService.recordStartTime;
        accService.recordStartTime = System.currentTimeMillis();
        Path path = new Path();
        path.moveTo(x, y);
        GestureDescription gesture = new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(path, 0L, accService.recordDuration)).build();
        accService.recordedEvents.add(accService.new RecordedEvent(interval, x, y, accService.recordDuration, gesture));
        accService.recorderLabelLayout.setVisibility(View.GONE);
        accService.canStart = false;
        accService.dispatchGesture(gesture, accService.recordingCallback, null);
        return true;
    }
}
