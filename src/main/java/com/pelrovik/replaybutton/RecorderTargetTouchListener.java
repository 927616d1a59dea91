package com.pelrovik.replaybutton;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler of the recorder targets (both windows of a target carry its index as tag). While
 * recording, a tap records a click at the target's centre and passes it through the target's gap
 * to the app below; a drag records a swipe when swipes are on, and otherwise moves the target.
 */
class RecorderTargetTouchListener implements View.OnTouchListener {
    final AccService accService;
    private int downX, downY, startX, startY;
    private boolean moved;

    RecorderTargetTouchListener(AccService accService) {
        this.accService = accService;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!accService.recording) return false;
        int index = (Integer) v.getTag();
        AccService.RecorderOverlay ro = accService.recorderOverlays.get(index);
        int dx = (int) event.getRawX() - downX;
        int dy = (int) event.getRawY() - downY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                startX = ro.x;
                startY = ro.y;
                moved = false;
                accService.selectedOverlay = index;
                return true;
            case MotionEvent.ACTION_MOVE:
                moved = moved || Math.abs(dx) >= accService.touchSlop || Math.abs(dy) >= accService.touchSlop;
                if (moved && !accService.swipes) {
                    ro.x = startX + dx;
                    ro.y = startY + dy;
                    accService.params.x = ro.x;
                    accService.params.y = ro.y;
                    accService.windowManager.updateViewLayout(ro.layout, accService.params);
                    accService.params.x += accService.recorderWidth / 2 + 1;
                    accService.windowManager.updateViewLayout(ro.hintLayout, accService.params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moved && !accService.swipes) return true;
                int cx = ro.x + accService.recorderWidth / 2;
                int cy = ro.y + accService.recorderWidth / 2;
                long interval = System.currentTimeMillis() - accService.recordStartTime;
                accService.recordStartTime = System.currentTimeMillis();
                Path path = new Path();
                path.moveTo(cx, cy);
                AccService.RecordedEvent recorded;
                GestureDescription gesture;
                if (moved) {
                    path.lineTo(cx + dx, cy + dy);
                    int duration = (int) accService.swipeDuration;
                    gesture = new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(path, 0L, duration)).build();
                    recorded = accService.new RecordedEvent(interval, cx, cy, cx + dx, cy + dy, duration, gesture);
                } else {
                    gesture = new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(path, 0L, accService.recordDuration)).build();
                    recorded = accService.new RecordedEvent(interval, cx, cy, accService.recordDuration, gesture);
                }
                accService.recordedEvents.add(recorded);
                if (AccService.LOG) Log.d("MotionScroll", "gesture recorded: " + recorded.type + ", interval = " + interval);
                // Open the gap at the centre, so that the gesture reaches the app below
                accService.setRecorderOverlayState(index, false);
                accService.dispatchGesture(gesture, accService.recorderClickCallback, null);
                return true;
        }
        return false;
    }
}
