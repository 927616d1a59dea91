package com.pelrovik.replaybutton;

/**
 * Runs once the panel has been held for the drag delay: while the finger is still down, the
 * panel follows it from now on.
 */
class DragStartTask implements Runnable {
    final OverlayTouchListener listener;

    DragStartTask(OverlayTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fingerDown) listener.service.dragging = true;
    }
}
