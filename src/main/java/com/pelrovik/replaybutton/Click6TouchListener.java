/*
 * Moves the click-target-6 overlay with the finger through the WindowManager and stores where it
 * comes to rest, per app and per orientation. ACTION_DOWN records the finger's offset from the
 * saved position and sets the shared gestureActive flag on AccService. ACTION_MOVE and ACTION_UP
 * act only while that flag is set, so a DOWN on this grip must come first. Each MOVE writes the
 * shared params object, re-lays out click6Layout and tests for overlap with the panel, which can
 * remove the grip. ACTION_UP clamps the position, copies it into currentAppSettings, calls
 * saveAppSettings and clears gestureActive and gestureQueued.
 */
package com.pelrovik.replaybutton;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the overlay of click target 6. Touch-down records where the finger sits inside the grip. Move
 * tracks the finger live. Release clamps the new position and saves it for the current
 * orientation. Dropping the grip onto the target area turns it off instead.
 */
class Click6TouchListener implements View.OnTouchListener {
    /**
     * Latest raw screen coordinates, overwritten by every DOWN, MOVE and UP, so the position math
     * always uses the current event.
     */
    private int lastX;
    private int lastY;
    /**
     * Finger offset from the grip's top-left corner, fixed on DOWN and subtracted on every MOVE
     * and UP of the same drag.
     */
    private int gripOffsetX;
    private int gripOffsetY;
    /**
     * Set when this drag removed the grip. ACTION_UP reads it, and the next ACTION_DOWN resets it.
     */
    boolean clickRemoved;
    /**
     * Screen extents captured on DOWN for the orientation in effect at that moment.
     */
    private int spanW;
    private int spanH;
    /**
     * True from this listener's ACTION_DOWN until its ACTION_UP.
     */
    boolean move;

    /**
     * Owner of every position, flag, layout param and settings record this listener reads and
     * writes. This class itself keeps only the state of the gesture in progress.
     */
    final AccService accService;

    /**
     * Only keeps the service. All gesture fields stay zero or false until the first ACTION_DOWN.
     */
    Click6TouchListener(AccService service) {
        this.accService = service;
    }

    /**
     * Returns true for DOWN, MOVE and UP whenever touch is unlocked, so the grip view keeps
     * receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While touch is locked the event is not consumed, so the grip neither moves nor removes
        // itself.
        if (accService.touchLocked) {
            return false;
        }

        // Candidate top-left of the grip, recomputed in each case. On DOWN they briefly hold the
        // raw touch point instead.
        int xDelta;
        int yDelta;
        // getAction keeps the pointer index bits, so events from a second finger match none of
        // these cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                boolean droppedOnPanel;

                // Raw coordinates are screen-based. View-relative ones would shift as the view
                // itself moves under the finger.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();


                // The grip moves only after this listener's ACTION_DOWN set gestureActive. After a
                // removal gestureActive stays false, so the rest of that gesture is ignored.
                if (accService.gestureActive) {
                    // Subtracting the down offset keeps the grip under the same spot of the
                    // finger. Example: grip at x 100 touched at raw 130 gives gripOffsetX 30, and a
                    // finger at 250 puts the grip at 220.
                    xDelta = lastX - gripOffsetX;
                    yDelta = lastY - gripOffsetY;

                    // The shared params object is changed in place and then handed to
                    // updateViewLayout, so it still holds this unclamped position afterwards.
                    accService.params.x = lastX - gripOffsetX;
                    accService.params.y = lastY - gripOffsetY;


                    // No clamping during the drag: the grip may follow the finger past the screen
                    // edge until it is released.
                    accService.windowManager.updateViewLayout(accService.click6Layout, accService.params);
                    // Dropping the grip onto the target area removes it
                    if (!accService.landscape) {
                        // Overlap test of the gripSize square against the target area: any part
                        // inside counts as a drop. Example: panelPosX 500, gripSize 80 and
                        // panelWidth 200 accept xDelta from 421 to 699.
                        droppedOnPanel = (xDelta > accService.panelPosX - accService.gripSize) && (xDelta < (accService.panelPosX + accService.panelWidth)) &&
                                ((yDelta > accService.panelPosY - accService.gripSize) && (yDelta < accService.panelPosY + accService.panelHeight));
                    } else {
                        // Landscape uses its own panel position but the same panelWidth,
                        // panelHeight and gripSize.
                        droppedOnPanel = (xDelta > accService.panelPosXLandscape - accService.gripSize) && (xDelta < (accService.panelPosXLandscape + accService.panelWidth)) &&
                                ((yDelta > accService.panelPosYLandscape - accService.gripSize) && (yDelta < accService.panelPosYLandscape + accService.panelHeight));
                    }

                    // The flag is cleared on the service and in currentAppSettings before saving,
                    // so the grip stays off for this app and orientation.
                    if (droppedOnPanel) {
                        // Only the flag for the orientation the drop happened in is cleared. The
                        // other orientation keeps its grip.
                        if (!accService.landscape) {
                            accService.click6Exists = false;
                            accService.currentAppSettings.click6Exists = false;
                        } else {
                            accService.click6ExistsLandscape = false;
                            accService.currentAppSettings.click6ExistsLandscape = false;
                        }
                        // Saved here because the ACTION_UP branch, which normally saves, is
                        // skipped once clickRemoved is set.
                        accService.saveAppSettings(accService.currentAppIndex);

                        accService.removeClick6Overlay();
                        Log.d("MotionScroll", "click6 removed");

                        accService.gestureActive = false;
                        accService.gestureQueued = false;
                        if (AccService.LOG) {
                            Log.d("MotionScroll", "gesture invalidated");
                        }

                        // Makes the coming ACTION_UP skip position saving for the removed grip.
                        clickRemoved = true;
                        // Restores the idle panel icon at once, replacing the pressed icon that
                        // DOWN may have shown.
                        if (!accService.brightMode){
                            accService.panelView.setImageBitmap(accService.panelIcon);
                        }else{
                            accService.panelView.setImageBitmap(accService.brightPanelIcon);
                        }
                    }
                }

                // Consumed even when gestureActive is false, so a drag that continues after a
                // removal changes nothing and is not passed on.
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // The pressed icon is shown only when more than one overlay is active.
                if (accService.countActiveOverlays() > 1) {

                    if (!accService.brightMode){
                        accService.panelView.setImageBitmap(accService.panelCloseIcon);
                    }else{
                        accService.panelView.setImageBitmap(accService.brightPanelCloseIcon);
                    }
                }

                // Per-gesture state is reset here. A clickRemoved left over from the last drag
                // would otherwise stop this one from saving.
                accService.touchMoved = false;
                move = true;
                clickRemoved = false;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                Log.d("MotionScroll", "lastX = " + this.lastX + " / lastY = " + this.lastY);

                // Here the deltas are the raw touch point, not a grip position.
                xDelta = this.lastX;
                yDelta = this.lastY;


                if (!accService.landscape) {

                    // Offset of the touch inside the grip, taken from the stored position for the
                    // current orientation.
                    gripOffsetX = (xDelta - accService.click6PosX);
                    gripOffsetY = (yDelta - accService.click6PosY);

                    // Portrait keeps width as the x limit and height as the y limit.
                    spanW = accService.width;
                    spanH = accService.height;

                } else {

                    gripOffsetX = (xDelta - accService.click6PosXLandscape);
                    gripOffsetY = (yDelta - accService.click6PosYLandscape);

                    // In landscape, width and height swap roles as the x and y limits.
                    spanW = accService.height;
                    spanH = accService.width;
                }
                Log.d("MotionScroll", "gripW = " + this.gripOffsetX + " / gripH = " + this.gripOffsetY);
                // Set only after the offsets are stored, so a MOVE never subtracts offsets left
                // over from an earlier drag.
                accService.gestureActive = true;
                return true;
            }
            // The icon returns to idle on every release, even when the grip was removed or never
            // grabbed.
            case MotionEvent.ACTION_UP: {
                if (!accService.brightMode){
                    accService.panelView.setImageBitmap(accService.panelIcon);
                }else{
                    accService.panelView.setImageBitmap(accService.brightPanelIcon);
                }

                // Cleared on every release, whether or not a position gets saved.
                move = false;
                // The release point is used rather than the last MOVE, so the saved spot can
                // differ slightly from where the grip was last drawn.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                // Skipped when the grip was dropped on the target area during this drag.
                if (accService.gestureActive && !clickRemoved) {


                    // Same formula as in MOVE: release point minus the grip offset.
                    xDelta = lastX - gripOffsetX;
                    yDelta = lastY - gripOffsetY;

                    if (!accService.landscape) {
                        // The left edge is always floored at 0. The right edge is capped at width
                        // minus gripSize, so the whole grip stays on screen. Example: width 1080
                        // and gripSize 80 cap click6PosX at 1000.
                        if (xDelta < 0) {

                            accService.click6PosX = 0;
                        } else {

                            if (xDelta > accService.width - accService.gripSize) {

                                accService.click6PosX = accService.width - accService.gripSize;
                            } else {
                                accService.click6PosX = xDelta;
                            }
                        }
                        // The top edge is floored at 0 whatever clampEnabled is.
                        if (yDelta < 0) {

                            accService.click6PosY = 0;
                        } else {
                            // The bottom limit applies only when clampEnabled. Without it the grip
                            // may rest partly below height.
                            if (accService.clampEnabled && yDelta > accService.height - accService.gripSize) {

                                accService.click6PosY = accService.height - accService.gripSize;
                            } else {
                                accService.click6PosY = yDelta;
                            }
                        }

                        // params gets the clamped values, so the drawn grip snaps to the position
                        // being saved.
                        accService.params.x = accService.click6PosX;
                        accService.params.y = accService.click6PosY;

                        accService.windowManager.updateViewLayout(accService.click6Layout, accService.params);
                        // Written into currentAppSettings before saveAppSettings stores them for
                        // the current app.
                        accService.currentAppSettings.click6Position.x = accService.click6PosX;
                        accService.currentAppSettings.click6Position.y = accService.click6PosY;
                    } else {

                        // Landscape bounds use height for x and width for y. Apart from the zero
                        // floor, both limits apply only when clampEnabled.
                        if (xDelta < 0) {
                            accService.click6PosXLandscape = 0;
                        } else {
                            // Example: with clampEnabled, height 1920 and gripSize 80 cap
                            // click6PosXLandscape at 1840. Without clampEnabled, an xDelta of 1900
                            // is stored unchanged.
                            if (accService.clampEnabled && xDelta > accService.height - accService.gripSize) {

                                accService.click6PosXLandscape = accService.height - accService.gripSize;
                            } else {
                                accService.click6PosXLandscape = xDelta;
                            }
                        }
                        if (yDelta < 0) {

                            accService.click6PosYLandscape = 0;
                        } else {
                            if (accService.clampEnabled && yDelta > accService.width - accService.gripSize) {

                                accService.click6PosYLandscape = accService.width - accService.gripSize;
                            } else {
                                accService.click6PosYLandscape = yDelta;
                            }
                        }
                        // The shared params are reused the same way, now with the landscape
                        // values.
                        accService.params.x = accService.click6PosXLandscape;
                        accService.params.y = accService.click6PosYLandscape;

                        accService.windowManager.updateViewLayout(accService.click6Layout, accService.params);
                        // Landscape values go into click6PositionLandscape and leave the portrait
                        // entry untouched.
                        accService.currentAppSettings.click6PositionLandscape.x = accService.click6PosXLandscape;
                        accService.currentAppSettings.click6PositionLandscape.y = accService.click6PosYLandscape;
                    }

                    // One save covers whichever orientation was updated.
                    accService.saveAppSettings(accService.currentAppIndex);

                    // Ends the drag. Later MOVE events are ignored until the next ACTION_DOWN.
                    accService.gestureActive = false;
                    accService.gestureQueued = false;
                    // LOG is a static switch on AccService that gates this debug line.
                    if (AccService.LOG) {
                        Log.d("MotionScroll", "gesture invalidated");
                    }
                }
            }
            // Reached by ACTION_UP, so every release is consumed.
            return true;

        }


        // Actions other than down, move and up are not consumed.
        return false;
    }
}
