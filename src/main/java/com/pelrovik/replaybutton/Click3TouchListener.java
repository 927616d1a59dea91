package com.pelrovik.replaybutton;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

// Touch listener for clicker drag3 location
class Click3TouchListener implements View.OnTouchListener {
    final AccService accService;
    // Touch Offset variables
    private int rawX, rawY, gripOffsetX, gripOffsetY, spanW, spanH, lastX, lastY;

    boolean move, touchCancelled;

    Click3TouchListener(AccService accService) {
        this.accService = accService;
    }

    /**
     * Drags the click3 overlay. Dropping it into the zone removes it, and any other release saves
     * its clamped position. While paused it returns false, so the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // prevent touch stuff if paused
        if (accService.touchLocked)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // With more than one overlay active, the multi icon is shown for the length of the
                // touch.
                if (accService.countActiveOverlays() > 1) {
                    if (!accService.brightMode) {
                        accService.panelView.setImageBitmap(accService.panelCloseIcon);
                    } else {
                        accService.panelView.setImageBitmap(accService.brightPanelCloseIcon);
                    }
                }

                accService.touchMoved = false;
                move = true;
                touchCancelled = false;

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                Log.d("MotionScroll", "lastX = " + lastX + " / lastY = " + lastY);

                // grab screen coords
                rawX = lastX;
                rawY = lastY;
                // The finger offset keeps the overlay under the same grip point. Landscape uses
                // click3PosXLandscape/click3PosYLandscape and swaps width and height.
                if (!accService.landscape) {
                    // grab relative gripper touch offset
                    gripOffsetX = rawX - accService.click3PosX;
                    gripOffsetY = rawY - accService.click3PosY;
                    spanW = accService.width;
                    spanH = accService.height;
                } else {

                    gripOffsetX = rawX - accService.click3PosXLandscape;
                    gripOffsetY = rawY - accService.click3PosYLandscape;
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

                    // The position is not clamped while moving; bounds apply on ACTION_UP.
                    accService.params.x = rawX - gripOffsetX;
                    accService.params.y = rawY - gripOffsetY;

                    accService.windowManager.updateViewLayout(accService.click3Layout, accService.params);

                    boolean proceed;
                    if (!accService.landscape) {
                        // The top-left corner must lie strictly inside the zone, widened by
                        // gripSize on the left and top. For example, panelPosX 100, gripSize 120
                        // and panelWidth 200 allow newX only in (-20, 300).
                        proceed = newX > accService.panelPosX - accService.gripSize
                                && newX < accService.panelPosX + accService.panelWidth
                                && newY > accService.panelPosY - accService.gripSize
                                && newY < accService.panelPosY + accService.panelHeight;
                    } else {
                        proceed = newX > accService.panelPosXLandscape - accService.gripSize
                                && newX < accService.panelPosXLandscape + accService.panelWidth
                                && newY > accService.panelPosYLandscape - accService.gripSize
                                && newY < accService.panelPosYLandscape + accService.panelHeight;
                    }

                    // remove click3 if that is being deleted
                    if (proceed) {
                        // actual removal
                        if (!accService.landscape) {
                            // Removal clears slot2Enabled for the current orientation, both on the
                            // service and in currentAppSettings, before saving.
                            accService.click3Exists = false;
                            accService.currentAppSettings.click3Exists = false;
                        } else {
                            accService.click3ExistsLandscape = false;
                            accService.currentAppSettings.click3ExistsLandscape = false;
                        }

                        accService.saveAppSettings(accService.currentAppIndex);
                        // The settings are saved before the overlay is removed, so the stored
                        // state already shows it disabled.
                        accService.removeClick3Overlay();

                        Log.d("MotionScroll", "click3 removed");


                        // reset state
                        accService.gestureActive = false;
                        accService.gestureQueued = false;

                        if (AccService.LOG) {
                            Log.d("MotionScroll", "gesture invalidated");
                        }

                        // This makes the coming ACTION_UP skip saving a position for the removed
                        // overlay.
                        touchCancelled = true;

                        // The icon is restored here because the release will not reset anything
                        // else for this drag.
                        if (!accService.brightMode) {
                            accService.panelView.setImageBitmap(accService.panelIcon);
                        } else {
                            accService.panelView.setImageBitmap(accService.brightPanelIcon);
                        }

                        // Removal happens at most once per drag, since gestureActive is now false.
                        return true;
                    }

                }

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
                        // width 1080 and gripSize 120 give 0..960.
                        if (newX2 < 0) {
                            accService.click3PosX = 0;
                        } else if (newX2 > accService.width - accService.gripSize) {
                            accService.click3PosX = (accService.width - accService.gripSize);
                        } else {
                            accService.click3PosX = newX2;
                        }

                        // In portrait, Y is floored at 0 but capped at height - gripSize only when
                        // clampEnabled.
                        if (newY2 < 0) {
                            accService.click3PosY = 0;
                        } else if (accService.clampEnabled && newY2 > accService.height - accService.gripSize) {
                            accService.click3PosY = (accService.height - accService.gripSize);
                        } else {
                            accService.click3PosY = newY2;
                        }

                        accService.params.x = accService.click3PosX;
                        accService.params.y = accService.click3PosY;

                        accService.windowManager.updateViewLayout(accService.click3Layout, accService.params);

                        // The position is mirrored into currentAppSettings and saved under
                        // currentAppIndex.
                        accService.currentAppSettings.click3Position.x = accService.click3PosX;
                        accService.currentAppSettings.click3Position.y = accService.click3PosY;

                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    } else {
                        // In landscape, X is bounded by height and Y by width. Upper bounds apply
                        // only when clampEnabled.
                        if (newX2 < 0) {
                            accService.click3PosXLandscape = 0;
                        } else if (accService.clampEnabled && newX2 > accService.height - accService.gripSize) {
                            accService.click3PosXLandscape = (accService.height - accService.gripSize);
                        } else {
                            accService.click3PosXLandscape = newX2;
                        }

                        if (newY2 < 0) {
                            accService.click3PosYLandscape = 0;
                        } else if (accService.clampEnabled && newY2 > accService.width - accService.gripSize) {
                            accService.click3PosYLandscape = (accService.width - accService.gripSize);
                        } else {
                            accService.click3PosYLandscape = newY2;
                        }

                        accService.params.x = accService.click3PosXLandscape;
                        accService.params.y = accService.click3PosYLandscape;

                        accService.windowManager.updateViewLayout(accService.click3Layout, accService.params);

                        accService.currentAppSettings.click3PositionLandscape.x = accService.click3PosXLandscape;
                        accService.currentAppSettings.click3PositionLandscape.y = accService.click3PosYLandscape;

                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    }

                    // reset state
                    accService.gestureActive = false;
                    // Clearing these flags lets the next ACTION_DOWN start a new drag.
                    accService.gestureQueued = false;

                    if (AccService.LOG) {
                        Log.d("MotionScroll", "gesture invalidated");
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        return false;
    }

}
