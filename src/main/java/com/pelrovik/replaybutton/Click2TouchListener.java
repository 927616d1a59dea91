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
        if (accService.touchLocked)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                accService.touchMoved = false;
                move = true;
                touchCancelled = false;

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                Log.d("MotionScroll", "lastX = " + lastX + " / lastY = " + lastY);

                // grab screen coords
                rawX = lastX;
                rawY = lastY;
                // The offset between the finger and the stored top-left corner keeps the overlay
                // under the same grip point. Landscape uses click2PosXLandscape/click2PosYLandscape and swaps width and
                // height.
                if (!accService.landscape) {
                    // grab relative gripper touch offset
                    gripOffsetX = rawX - accService.click2PosX;
                    gripOffsetY = rawY - accService.click2PosY;
                    spanW = accService.width;
                    spanH = accService.height;
                } else {
                    gripOffsetX = rawX - accService.click2PosXLandscape;
                    gripOffsetY = rawY - accService.click2PosYLandscape;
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

                    accService.windowManager.updateViewLayout(accService.click2Layout, accService.params);

                    boolean proceed;
                    if (!accService.landscape) {
                        // The top-left corner must lie strictly inside the zone, widened by
                        // gripSize on the left and top.
                        proceed = newX > accService.panelPosX - accService.gripSize && newX < accService.panelPosX + accService.panelWidth && newY > accService.panelPosY - accService.gripSize && newY < accService.panelPosY + accService.panelHeight;
                    } else {
                        proceed = newX > accService.panelPosXLandscape - accService.gripSize && newX < accService.panelPosXLandscape + accService.panelWidth && newY > accService.panelPosYLandscape - accService.gripSize && newY < accService.panelPosYLandscape + accService.panelHeight;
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
                if (!accService.brightMode) {
                    // The icon is reset on every release, even without an active drag.
                    accService.panelView.setImageBitmap(accService.panelIcon);
                } else {
                    accService.panelView.setImageBitmap(accService.brightPanelIcon);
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
                            accService.click2PosX = 0;
                        } else if (newX2 > accService.width - accService.gripSize) {
                            accService.click2PosX = (accService.width - accService.gripSize);
                        } else {
                            accService.click2PosX = newX2;
                        }

                        // In portrait, Y is floored at 0 but capped at height - gripSize only when
                        // clampEnabled.
                        if (newY2 < 0) {
                            accService.click2PosY = 0;
                        } else if (accService.clampEnabled && newY2 > accService.height - accService.gripSize) {
                            accService.click2PosY = (accService.height - accService.gripSize);
                        } else {
                            accService.click2PosY = newY2;
                        }

                        if (AccService.LOG) {
                            Log.d("MotionScroll", "click2_y = " + accService.click2PosY);
                        }

                        accService.params.x = accService.click2PosX;
                        accService.params.y = accService.click2PosY;

                        accService.windowManager.updateViewLayout(accService.click2Layout, accService.params);

                        // The position is mirrored into currentAppSettings and saved under
                        // currentAppIndex.
                        accService.currentAppSettings.click2Position.x = accService.click2PosX;
                        accService.currentAppSettings.click2Position.y = accService.click2PosY;

                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    } else {
                        // In landscape, X is bounded by height and Y by width. Upper bounds apply
                        // only when clampEnabled.
                        if (newX2 < 0) {
                            accService.click2PosXLandscape = 0;
                        } else if (accService.clampEnabled && newX2 > accService.height - accService.gripSize) {
                            accService.click2PosXLandscape = (accService.height - accService.gripSize);
                        } else {
                            accService.click2PosXLandscape = newX2;
                        }
                        if (AccService.LOG) {
                            Log.d("MotionScroll", "click2_lx = " + accService.click2PosXLandscape);
                        }
                        if (newY2 < 0) {
                            accService.click2PosYLandscape = 0;
                        } else if (accService.clampEnabled && newY2 > accService.width - accService.gripSize) {
                            accService.click2PosYLandscape = (accService.width - accService.gripSize);
                        } else {
                            accService.click2PosYLandscape = newY2;
                        }

                        accService.params.x = accService.click2PosXLandscape;
                        accService.params.y = accService.click2PosYLandscape;

                        accService.windowManager.updateViewLayout(accService.click2Layout, accService.params);

                        accService.currentAppSettings.click2PositionLandscape.x = accService.click2PosXLandscape;
                        accService.currentAppSettings.click2PositionLandscape.y = accService.click2PosYLandscape;

                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    }

                    // reset state
                    accService.gestureActive = false;
                    // Clearing these flags lets the next ACTION_DOWN start a new drag.
                    accService.gesture2Queued = false;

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
