package com.pelrovik.replaybutton;

import android.util.Log;

/**
 * Clears the clicking flag
 *
 */
class ClickResetRunnable implements Runnable {
    private final AccService accService;
    ClickResetRunnable(AccService accService) {
        this.accService = accService;
    }

    @Override
    public void run() {
        // This only clears the flag; it does nothing else whenever it is run.
        accService.fadingOut = false;
        if (AccService.LOG) Log.d("MotionScroll", "wasClicking = "
                + accService.fadingOut);
    }
}
