package com.pelrovik.replaybutton;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

// Touch listener for clicker drag2 location
class Click2TouchListener implements View.OnTouchListener {
    final AccService accService;
    // Touch Offset variables
    private int rawX, rawY, gripOffsetX, gripOffsetY, spanW, spanH, lastX, lastY;

    boolean move, touchCancelled;

    Click2TouchListener(AccService accService) {
        this.accService = accService;
    }

    /**
     * Drags the click2 overlay and saves its clamped position on release. While paused it returns
     * false, so the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // prevent touch stuff if paused
        if (accService.paused)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                accService.tapPending = false;
                move = true;
                touchCancelled = false;

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                Log.d("MotionScroll", "lastX = " + lastX + " / lastY = " + lastY);

                // grab screen coords
                rawX = lastX;
                rawY = lastY;
                // The offset between the finger and the stored top-left corner keeps the overlay
                // under the same grip point. Landscape uses click2LX/click2LY and swaps width and
                // height.
                if (!accService.landscape) {
                    // grab relative gripper touch offset
                    gripOffsetX = rawX - accService.click2X;
                    gripOffsetY = rawY - accService.click2Y;
                    spanW = accService.width;
                    spanH = accService.height;
                } else {
                    gripOffsetX = rawX - accService.click2LX;
                    gripOffsetY = rawY - accService.click2LY;
                    spanH = accService.width;
                    spanW = accService.height;
                }

                // debug
                Log.d("MotionScroll", "gripW = " + gripOffsetX + " / gripH = " + gripOffsetY);

                // grip has been touched
                accService.gestureActive = true;
                // Returning true on ACTION_DOWN keeps MOVE and UP events coming to this listener.
                return true;

            case MotionEvent.ACTION_MOVE:
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                if (accService.gestureActive) {
                    // check to see if any icons are within range
                    int newX = rawX - gripOffsetX;
                    int newY = rawY - gripOffsetY;

                    // The position is not clamped while moving. Bounds apply on ACTION_UP.
                    accService.params.x = rawX - gripOffsetX;
                    accService.params.y = rawY - gripOffsetY;

                    accService.windowManager.updateViewLayout(accService.click2View, accService.params);

                    boolean proceed;
                    if (!accService.landscape) {
                        // The top-left corner must lie strictly inside the zone, widened by
                        // gripSize on the left and top.
                        proceed = newX > accService.portraitX - accService.gripSize && newX < accService.portraitX + accService.zoneWidth && newY > accService.portraitY - accService.gripSize && newY < accService.portraitY + accService.zoneHeight;
                    } else {
                        proceed = newX > accService.landscapeX - accService.gripSize && newX < accService.landscapeX + accService.zoneWidth && newY > accService.landscapeY - accService.gripSize && newY < accService.landscapeY + accService.zoneHeight;
                    }
                    if (!proceed) {
                        return true;
                    }

                }

                // The move is consumed whether or not the overlay is inside the zone.
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                // reset the icon back to normal, because service is invalidating
                if (!accService.useAltIcon) {
                    // The icon is reset on every release, even without an active drag.
                    accService.iconView.setImageBitmap(accService.normalBitmap);
                } else {
                    accService.iconView.setImageBitmap(accService.alternateBitmap);
                }

                move = false;
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                // proceed only if drag gesture active
                if (accService.gestureActive && !touchCancelled) {

                    // update gesture location
                    int newX2 = rawX - gripOffsetX;
                    int newY2 = rawY - gripOffsetY;

                    // save settings
                    if (!accService.landscape) {
                        // In portrait, X is always kept within [0, width - gripSize]. For example,
                        // width 1080 and gripSize 120 limit it to 0..960.
                        if (newX2 < 0) {
                            accService.click2X = 0;
                        } else if (newX2 > accService.width - accService.gripSize) {
                            accService.click2X = (accService.width - accService.gripSize);
                        } else {
                            accService.click2X = newX2;
                        }

                        // In portrait, Y is floored at 0 but capped at height - gripSize only when
                        // clampEnabled.
                        if (newY2 < 0) {
                            accService.click2Y = 0;
                        } else if (accService.clampEnabled && newY2 > accService.height - accService.gripSize) {
                            accService.click2Y = (accService.height - accService.gripSize);
                        } else {
                            accService.click2Y = newY2;
                        }

                        if (AccService.LOG) {
                            Log.d("MotionScroll", "click2_y = " + accService.click2Y);
                        }

                        accService.params.x = accService.click2X;
                        accService.params.y = accService.click2Y;

                        accService.windowManager.updateViewLayout(accService.click2View, accService.params);

                        // The position is mirrored into currentAppSettings and saved under
                        // currentAppIndex.
                        accService.currentAppSettings.click2Point.x = accService.click2X;
                        accService.currentAppSettings.click2Point.y = accService.click2Y;

                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    } else {
                        // In landscape, X is bounded by height and Y by width. Upper bounds apply
                        // only when clampEnabled.
                        if (newX2 < 0) {
                            accService.click2LX = 0;
                        } else if (accService.clampEnabled && newX2 > accService.height - accService.gripSize) {
                            accService.click2LX = (accService.height - accService.gripSize);
                        } else {
                            accService.click2LX = newX2;
                        }
                        if (AccService.LOG) {
                            Log.d("MotionScroll", "click2_lx = " + accService.click2LX);
                        }
                        if (newY2 < 0) {
                            accService.click2LY = 0;
                        } else if (accService.clampEnabled && newY2 > accService.width - accService.gripSize) {
                            accService.click2LY = (accService.width - accService.gripSize);
                        } else {
                            accService.click2LY = newY2;
                        }

                        accService.params.x = accService.click2LX;
                        accService.params.y = accService.click2LY;

                        accService.windowManager.updateViewLayout(accService.click2View, accService.params);

                        accService.currentAppSettings.click2PointLandscape.x = accService.click2LX;
                        accService.currentAppSettings.click2PointLandscape.y = accService.click2LY;

                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    }

                    // reset state
                    accService.gestureActive = false;
                    // Clearing these flags lets the next ACTION_DOWN start a new drag.
                    accService.gesture2Pending = false;

                    if (AccService.LOG) {
                        Log.d("MotionScroll", "gesture2 invalidated");
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        return false;
    }

}
