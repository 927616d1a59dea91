/*
 * Moves the first click target's overlay with the finger and stores where it is dropped.
 * ACTION_DOWN records the finger's offset from the stored position for the current orientation and
 * sets the service's gestureActive flag. ACTION_MOVE repositions the window through the shared
 * params and windowManager with no bounds. ACTION_UP clamps the drop point, writes it to the
 * service fields and currentAppSettings, saves under currentAppIndex and clears the gesture flags.
 * Apart from the offsets, all drag state lives on the AccService instance, so this listener shares
 * gestureActive and params with the other click listeners.
 */
package com.pelrovik.replaybutton;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

// Touch listener for clicker drag location
class Click1TouchListener implements View.OnTouchListener {

    /**
     * Owns the overlay window, its layout params, the positions for each orientation and the save
     * routine; every branch below reads or writes it.
     */
    final AccService accService;
    // Touch Offset variables
    private int rawX, rawY, gripOffsetX, gripOffsetY, spanW, spanH, lastX, lastY;
    /**
     * Recomputed on each ACTION_DOWN: true when any of click2Exists through click9Exists, or their
     * Landscape forms in landscape, is set.
     */
    boolean anyEnabled;

    /**
     * move is true from ACTION_DOWN until ACTION_UP of one gesture.
     */
    boolean move, touchCancelled;

    /**
     * Stores the service only; the offsets stay zero until the first ACTION_DOWN.
     */
    Click1TouchListener(AccService accService) {
        this.accService = accService;
    }

    /**
     * Drags the drag overlay and, on release, clamps and saves its position for the current
     * orientation. While paused it returns false, so the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // prevent touch stuff if paused
        if (accService.touchLocked)
            return false;

        // Cases are matched against getAction() directly, so any action without a case here,
        // ACTION_CANCEL included, reaches the final return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // reset tap action flag
                accService.touchMoved = false;

                // set initial touch action policy
                move = true;

                // reset touchCancelled flag
                touchCancelled = false;

                // check enabled slots
                if (!accService.landscape) {
                    // Portrait and landscape keep separate enable flags, so a target can be on in
                    // one orientation and off in the other.
                    anyEnabled = accService.click2Exists || accService.click3Exists || accService.click4Exists || accService.click5Exists || accService.click6Exists || accService.click7Exists || accService.click8Exists || accService.click9Exists;
                } else {
                    anyEnabled = accService.click2ExistsLandscape || accService.click3ExistsLandscape || accService.click4ExistsLandscape || accService.click5ExistsLandscape || accService.click6ExistsLandscape || accService.click7ExistsLandscape || accService.click8ExistsLandscape || accService.click9ExistsLandscape;
                }

                // Raw coordinates are screen-based, not view-relative, so they stay steady while
                // the overlay window moves under the finger.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();


                Log.d("MotionScroll", "lastX = " + lastX + " / lastY = " + lastY);

                // grab screen coords
                rawX = lastX;
                rawY = lastY;

                // grab relative gripper touch offset
                // note the order of w/h to calculate offset depending on landscape or portrait
                if (!accService.landscape) {
                    // The offset from the overlay's top-left corner to the finger keeps the
                    // overlay from jumping under the finger. For example, a touch at 300,500 with
                    // click1PosX 280 and dragY 470 gives an offset of 20,30. A move to 400,600 then
                    // places the overlay at 380,570.
                    gripOffsetX = rawX - accService.click1PosX;
                    gripOffsetY = rawY - accService.click1PosY;
                    // spanW and spanH hold the screen size for this orientation; ACTION_UP reads
                    // width and height from the service directly.
                    spanW = accService.width;
                    spanH = accService.height;
                } else {
                    // Landscape keeps its own position pair, and width and height swap roles.
                    gripOffsetX = rawX - accService.click1PosXLandscape;
                    gripOffsetY = rawY - accService.click1PosYLandscape;
                    spanW = accService.height;
                    spanH = accService.width;
                }

                Log.d("MotionScroll", "gripW = " + gripOffsetX + " / gripH = " + gripOffsetY);

                // grip has been touched
                accService.gestureActive = true;

                // Returning true on ACTION_DOWN is what keeps MOVE and UP events coming to this
                // listener.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Each move position is the raw point minus the offset fixed on ACTION_DOWN, not a
                // step from the previous move, so rounding never builds up.
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                // Without an ACTION_DOWN that set gestureActive, or after an ACTION_UP cleared it,
                // moves are consumed but the overlay stays put.
                if (accService.gestureActive) {
                    // check to see if any icons are within range
                    int newX = rawX - gripOffsetX;
                    int newY = rawY - gripOffsetY;

                    // No clamping happens while moving. Bounds apply only on ACTION_UP.
                    accService.params.x = rawX - gripOffsetX;
                    accService.params.y = rawY - gripOffsetY;

                    // params is one object on the service, shared by every click layout, so its x
                    // and y hold whatever the last drag wrote.
                    accService.windowManager.updateViewLayout(accService.click1Layout, accService.params);


                    boolean proceed;
                     if (!accService.landscape) {
                        // The top-left corner must lie strictly inside the zone, widened by
                        // gripSize on the left and top. For example, panelPosX 100, gripSize 120
                        // and panelWidth 200 allow newX only in (-20, 300).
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
                    // The icon is reset on every release, even when no drag was active.
                    accService.panelView.setImageBitmap(accService.panelIcon);
                } else {
                    accService.panelView.setImageBitmap(accService.brightPanelIcon);
                }
                move = false;
                // The release uses the same offset as the moves, so before clamping the saved
                // point matches the last place shown.
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                // touchCancelled is cleared on each ACTION_DOWN. When it is set, the release keeps
                // the stored position.
                if (accService.gestureActive && !touchCancelled) {

                    // update gesture location

                    int newX2 = rawX - gripOffsetX;
                    int newY2 = rawY - gripOffsetY;
                    // save settings
                    if (!accService.landscape) {
                        // In portrait, both axes are always kept in [0, size - gripSize] so the
                        // whole grip stays on screen. For example, width 1080 and gripSize 120
                        // limit x to 0..960, so a drop at 1000 lands at 960.
                        if (newX2 < 0) {
                            accService.click1PosX = 0;
                        } else if (newX2 > accService.width - accService.gripSize) {
                            accService.click1PosX = (accService.width - accService.gripSize);
                        } else {
                            accService.click1PosX = newX2;
                        }

                        if (newY2 < 0) {
                            accService.click1PosY = 0;
                        } else if (newY2 > accService.height - accService.gripSize) {
                            accService.click1PosY = (accService.height - accService.gripSize);
                        } else {
                            accService.click1PosY = newY2;
                        }
                        // Snaps the window to the clamped point, so a drop past an edge visibly
                        // jumps back to the bound before it is saved.
                        accService.params.x = accService.click1PosX;
                        accService.params.y = accService.click1PosY;

                        accService.windowManager.updateViewLayout(accService.click1Layout, accService.params);

                        // The position is written to the service fields and currentAppSettings,
                        // then saved under currentAppIndex, so it persists for this app.
                        accService.currentAppSettings.click1Position.x = accService.click1PosX;
                        accService.currentAppSettings.click1Position.y = accService.click1PosY;


                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);

                    } else {

                        // In landscape, X is bounded by height and Y by width. The upper bound
                        // applies only when clampEnabled; the lower bound of 0 always applies.
                        if (newX2 < 0) {
                            // Example: with clampEnabled off and height 1080, a drop at x 1500 is
                            // stored as 1500, while a drop at -40 becomes 0.
                            accService.click1PosXLandscape = 0;
                        } else if (accService.clampEnabled && newX2 > accService.height - accService.gripSize) {
                            accService.click1PosXLandscape = (accService.height - accService.gripSize);
                        } else {
                            accService.click1PosXLandscape = newX2;
                        }

                        if (newY2 < 0) {
                            accService.click1PosYLandscape = 0;
                        } else if (accService.clampEnabled && newY2 > accService.width - accService.gripSize) {
                            accService.click1PosYLandscape = (accService.width - accService.gripSize);
                        } else {
                            accService.click1PosYLandscape = newY2;
                        }
                        // Same snap-back as in portrait, using the landscape pair.
                        accService.params.x = accService.click1PosXLandscape;
                        accService.params.y = accService.click1PosYLandscape;

                        accService.windowManager.updateViewLayout(accService.click1Layout, accService.params);

                        accService.currentAppSettings.click1PositionLandscape.x = accService.click1PosXLandscape;
                        accService.currentAppSettings.click1PositionLandscape.y = accService.click1PosYLandscape;


                        // save the settings for immediate use
                        accService.saveAppSettings(accService.currentAppIndex);
                    }

                    // reset state
                    accService.gestureActive = false;
                    // Clearing these flags lets the next ACTION_DOWN start a new drag.
                    accService.gestureQueued = false;

                    // Logged only when the static LOG switch is on, unlike the other Log.d calls
                    // in this listener, which always run.
                    if (AccService.LOG) {
                        Log.d("MotionScroll", "gesture invalidated");
                    }
                }
                // Every ACTION_UP is consumed, even one that arrives while no drag is active.
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        // Pointer down and up break here, so they are not consumed.
        return false;
    }
}
