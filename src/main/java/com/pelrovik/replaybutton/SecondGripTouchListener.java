package com.pelrovik.replaybutton;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the second grip overlay. Touch-down records where the finger sits inside the grip. Move
 * tracks the finger live. Release clamps the new position and saves it for the current
 * orientation. Dropping the grip onto the target area turns it off instead.
 */
class SecondGripTouchListener implements View.OnTouchListener {
    private int lastX;
    private int lastY;
    private int gripW;
    private int gripH;
    boolean clickRemoved;
    private int xMax;
    private int yMax;
    boolean move;

    final AccService AccService;

    SecondGripTouchListener(AccService service) {
        this.AccService = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While touch is locked the event is not consumed, so the grip neither moves nor removes
        // itself.
        if (AccService.touchLocked) {
            return false;
        }

        int xDelta;
        int yDelta;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int dragged;

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();


                // The grip moves only after this listener's ACTION_DOWN set gripActive. After a
                // removal gripActive stays false, so the rest of that gesture is ignored.
                if (AccService.gestureActive) {
                    // Subtracting the down offset keeps the grip under the same spot of the
                    // finger. Example: grip at x 100 touched at raw 130 gives gripW 30, and a
                    // finger at 250 puts the grip at 220.
                    xDelta = lastX - gripW;
                    yDelta = lastY - gripH;

                    AccService.params.x = lastX - gripW;
                    AccService.params.y = lastY - gripH;


                    AccService.windowManager.updateViewLayout(AccService.click5Layout, AccService.params);
                    // Dropping the grip onto the target area removes it
                    if (!AccService.landscape) {
                        // Overlap test of the gripSize square against the target area: any part
                        // inside counts as a drop. Example: portraitX 500, gripSize 80 and
                        // areaWidth 200 accept xDelta from 421 to 699.
                        dragged = (xDelta > AccService.panelPosX - AccService.gripSize) && (xDelta < (AccService.panelPosX + AccService.panelWidth)) &&
                                ((yDelta > AccService.panelPosY - AccService.gripSize) && (yDelta < AccService.panelPosY + AccService.recorderHeight)) ? 1 : 0;
                    } else {
                        dragged = (xDelta > AccService.panelPosXLandscape - AccService.gripSize) && (xDelta < (AccService.panelPosXLandscape + AccService.panelWidth)) &&
                                ((yDelta > AccService.panelPosYLandscape - AccService.gripSize) && (yDelta < AccService.panelPosYLandscape + AccService.recorderHeight)) ? 1 : 0;
                    }

                    // The flag is cleared on the service and in currentAppSettings before saving,
                    // so the grip stays off for this app and orientation.
                    if (dragged != 0) {
                        if (!AccService.landscape) {
                            AccService.click5Exists = false;
                            AccService.currentAppSettings.click5Exists = false;
                        } else {
                            AccService.click5ExistsLandscape = false;
                            AccService.currentAppSettings.click5ExistsLandscape = false;
                        }
                        AccService.saveAppSettings(AccService.currentAppIndex);

                        AccService.removeClick5Overlay();
                        Log.d("MotionScroll", "click5 removed");

                        AccService.gestureActive = false;
                        AccService.gestureQueued = false;
                        if (AccService.LOG) {
                            Log.d("MotionScroll", "gesture invalidated");
                        }

                        // Makes the coming ACTION_UP skip position saving for the removed grip.
                        clickRemoved = true;
                        if (!AccService.brightMode){
                            AccService.panelView.setImageBitmap(AccService.panelIcon);
                        }else{
                            AccService.panelView.setImageBitmap(AccService.brightPanelIcon);
                        }
                    }
                }

                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // The pressed icon is shown only when more than one overlay is active.
                if (AccService.countActiveOverlays() > 1) {

                    if (!AccService.brightMode){
                        AccService.panelView.setImageBitmap(AccService.panelCloseIcon);
                    }else{
                        AccService.panelView.setImageBitmap(AccService.brightPanelCloseIcon);
                    }
                }

                // Per-gesture state is reset here. A clickRemoved left over from the last drag
                // would otherwise stop this one from saving.
                AccService.touchMoved = false;
                move = true;
                clickRemoved = false;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                Log.d("MotionScroll", "lastX = " + this.lastX + " / lastY = " + this.lastY);

                xDelta = this.lastX;
                yDelta = this.lastY;


                if (!AccService.landscape) {

                    // Offset of the touch inside the grip, taken from the stored position for the
                    // current orientation.
                    gripW = (xDelta - AccService.click5PosX);
                    gripH = (yDelta - AccService.click5PosY);

                    xMax = AccService.width;
                    yMax = AccService.height;

                } else {

                    gripW = (xDelta - AccService.click5PosXLandscape);
                    gripH = (yDelta - AccService.click5PosYLandscape);

                    // In landscape, width and height swap roles as the x and y limits.
                    xMax = AccService.height;
                    yMax = AccService.width;
                }
                Log.d("MotionScroll", "gripW = " + this.gripW + " / gripH = " + this.gripH);
                AccService.gestureActive = true;
                return true;
            }
            // The icon returns to idle on every release, even when the grip was removed or never
            // grabbed.
            case MotionEvent.ACTION_UP: {
                if (!AccService.brightMode){
                    AccService.panelView.setImageBitmap(AccService.panelIcon);
                }else{
                    AccService.panelView.setImageBitmap(AccService.brightPanelIcon);
                }

                move = false;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                // Skipped when the grip was dropped on the target area during this drag.
                if (AccService.gestureActive && !clickRemoved) {


                    xDelta = lastX - gripW;
                    yDelta = lastY - gripH;

                    if (!AccService.landscape) {
                        // The left edge is always floored at 0. The right edge is capped at width
                        // minus gripSize, so the whole grip stays on screen. Example: width 1080
                        // and gripSize 80 cap grip2X at 1000.
                        if (xDelta < 0) {

                            AccService.click5PosX = 0;
                        } else {

                            if (xDelta > AccService.width - AccService.gripSize) {

                                AccService.click5PosX = AccService.width - AccService.gripSize;
                            } else {
                                AccService.click5PosX = (int) xDelta;
                            }
                        }
                        if (yDelta < 0) {

                            AccService.click5PosY = 0;
                        } else {
                            // The bottom limit applies only when clampEnabled. Without it the grip
                            // may rest partly below height.
                            if (AccService.clampEnabled && yDelta > AccService.height - AccService.gripSize) {

                                AccService.click5PosY = AccService.height - AccService.gripSize;
                            } else {
                                AccService.click5PosY = (int) yDelta;
                            }
                        }

                        AccService.params.x = AccService.click5PosX;
                        AccService.params.y = AccService.click5PosY;

                        AccService.windowManager.updateViewLayout(AccService.click5Layout, AccService.params);
                        // Written into currentAppSettings before saveAppSettings stores them for
                        // the current app.
                        AccService.currentAppSettings.click5Position.x = AccService.click5PosX;
                        AccService.currentAppSettings.click5Position.y = AccService.click5PosY;
                    } else {

                        // Landscape bounds use height for x and width for y. Apart from the zero
                        // floor, both limits apply only when clampEnabled.
                        if (xDelta < 0) {
                            AccService.click5PosXLandscape = 0;
                        } else {
                            if (AccService.clampEnabled && xDelta > AccService.height - AccService.gripSize) {

                                AccService.click5PosXLandscape = AccService.height - AccService.gripSize;
                            } else {
                                AccService.click5PosXLandscape = (int) xDelta;
                            }
                        }
                        if (yDelta < 0) {

                            AccService.click5PosYLandscape = 0;
                        } else {
                            if (AccService.clampEnabled && yDelta > AccService.width - AccService.gripSize) {

                                AccService.click5PosYLandscape = AccService.width - AccService.gripSize;
                            } else {
                                AccService.click5PosYLandscape = (int) yDelta;
                            }
                        }
                        AccService.params.x = AccService.click5PosXLandscape;
                        AccService.params.y = AccService.click5PosYLandscape;

                        AccService.windowManager.updateViewLayout(AccService.click5Layout, AccService.params);
                        AccService.currentAppSettings.click5PositionLandscape.x = AccService.click5PosXLandscape;
                        AccService.currentAppSettings.click5PositionLandscape.y = AccService.click5PosYLandscape;
                    }

                    // One save covers whichever orientation was updated.
                    AccService.saveAppSettings(AccService.currentAppIndex);

                    // Ends the drag. Later MOVE events are ignored until the next ACTION_DOWN.
                    AccService.gestureActive = false;
                    AccService.gestureQueued = false;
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
