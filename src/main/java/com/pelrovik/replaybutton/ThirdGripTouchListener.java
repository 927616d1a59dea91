package com.pelrovik.replaybutton;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the third grip overlay. Touch-down records where the finger sits inside the grip. Move
 * tracks the finger live. Release clamps the new position and saves it for the current
 * orientation. Dropping the grip onto the target area turns it off instead.
 */
class ThirdGripTouchListener implements View.OnTouchListener {
    private int lastX;
    private int lastY;
    private int gripW;
    private int gripH;
    boolean clickRemoved;
    private int xMax;
    private int yMax;
    boolean move;

    final AccService AccService;

    ThirdGripTouchListener(AccService service) {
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
                if (AccService.gripActive) {
                    // Subtracting the down offset keeps the grip under the same spot of the
                    // finger. Example: grip at x 100 touched at raw 130 gives gripW 30, and a
                    // finger at 250 puts the grip at 220.
                    xDelta = lastX - gripW;
                    yDelta = lastY - gripH;

                    AccService.params.x = lastX - gripW;
                    AccService.params.y = lastY - gripH;


                    AccService.windowManager.updateViewLayout(AccService.thirdGripView, AccService.params);
                    // Dropping the grip onto the target area removes it
                    if (!AccService.landscape) {
                        // Overlap test of the gripSize square against the target area: any part
                        // inside counts as a drop. Example: portraitX 500, gripSize 80 and
                        // areaWidth 200 accept xDelta from 421 to 699.
                        dragged = (xDelta > AccService.portraitX - AccService.gripSize) && (xDelta < (AccService.portraitX + AccService.areaWidth)) &&
                                ((yDelta > AccService.portraitY - AccService.gripSize) && (yDelta < AccService.portraitY + AccService.areaHeight)) ? 1 : 0;
                    } else {
                        dragged = (xDelta > AccService.landscapeX - AccService.gripSize) && (xDelta < (AccService.landscapeX + AccService.areaWidth)) &&
                                ((yDelta > AccService.landscapeY - AccService.gripSize) && (yDelta < AccService.landscapeY + AccService.areaHeight)) ? 1 : 0;
                    }

                    // The flag is cleared on the service and in currentAppSettings before saving,
                    // so the grip stays off for this app and orientation.
                    if (dragged != 0) {
                        if (!AccService.landscape) {
                            AccService.grip3PortraitOn = false;
                            AccService.currentAppSettings.grip3PortraitOn = false;
                        } else {
                            AccService.grip3LandscapeOn = false;
                            AccService.currentAppSettings.grip3LandscapeOn = false;
                        }
                        AccService.saveAppSettings(AccService.currentAppIndex);

                        AccService.removeThirdGripOverlay();
                        Log.d("MotionScroll", "click6 removed");

                        AccService.gripActive = false;
                        AccService.gestureValid = false;
                        if (AccService.LOG) {
                            Log.d("MotionScroll", "gesture invalidated");
                        }

                        // Makes the coming ACTION_UP skip position saving for the removed grip.
                        clickRemoved = true;
                        if (!AccService.altIcons){
                            AccService.overlayImage.setImageBitmap(AccService.idleBitmap);
                        }else{
                            AccService.overlayImage.setImageBitmap(AccService.idleAltBitmap);
                        }
                    }
                }

                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // The pressed icon is shown only when more than one overlay is active.
                if (AccService.countActiveOverlays() > 1) {

                    if (!AccService.altIcons){
                        AccService.overlayImage.setImageBitmap(AccService.pressedBitmap);
                    }else{
                        AccService.overlayImage.setImageBitmap(AccService.pressedAltBitmap);
                    }
                }

                // Per-gesture state is reset here. A clickRemoved left over from the last drag
                // would otherwise stop this one from saving.
                AccService.dragged = false;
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
                    gripW = (xDelta - AccService.grip3X);
                    gripH = (yDelta - AccService.grip3Y);

                    xMax = AccService.width;
                    yMax = AccService.height;

                } else {

                    gripW = (xDelta - AccService.grip3LandX);
                    gripH = (yDelta - AccService.grip3LandY);

                    // In landscape, width and height swap roles as the x and y limits.
                    xMax = AccService.height;
                    yMax = AccService.width;
                }
                Log.d("MotionScroll", "gripW = " + this.gripW + " / gripH = " + this.gripH);
                AccService.gripActive = true;
                return true;
            }
            // The icon returns to idle on every release, even when the grip was removed or never
            // grabbed.
            case MotionEvent.ACTION_UP: {
                if (!AccService.altIcons){
                    AccService.overlayImage.setImageBitmap(AccService.idleBitmap);
                }else{
                    AccService.overlayImage.setImageBitmap(AccService.idleAltBitmap);
                }

                move = false;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                // Skipped when the grip was dropped on the target area during this drag.
                if (AccService.gripActive && !clickRemoved) {


                    xDelta = lastX - gripW;
                    yDelta = lastY - gripH;

                    if (!AccService.landscape) {
                        // The left edge is always floored at 0. The right edge is capped at width
                        // minus gripSize, so the whole grip stays on screen. Example: width 1080
                        // and gripSize 80 cap grip3X at 1000.
                        if (xDelta < 0) {

                            AccService.grip3X = 0;
                        } else {

                            if (xDelta > AccService.width - AccService.gripSize) {

                                AccService.grip3X = AccService.width - AccService.gripSize;
                            } else {
                                AccService.grip3X = (int) xDelta;
                            }
                        }
                        if (yDelta < 0) {

                            AccService.grip3Y = 0;
                        } else {
                            // The bottom limit applies only when clampEnabled. Without it the grip
                            // may rest partly below height.
                            if (AccService.clampEnabled && yDelta > AccService.height - AccService.gripSize) {

                                AccService.grip3Y = AccService.height - AccService.gripSize;
                            } else {
                                AccService.grip3Y = (int) yDelta;
                            }
                        }

                        AccService.params.x = AccService.grip3X;
                        AccService.params.y = AccService.grip3Y;

                        AccService.windowManager.updateViewLayout(AccService.thirdGripView, AccService.params);
                        // Written into currentAppSettings before saveAppSettings stores them for
                        // the current app.
                        AccService.currentAppSettings.grip3Portrait.x = AccService.grip3X;
                        AccService.currentAppSettings.grip3Portrait.y = AccService.grip3Y;
                    } else {

                        // Landscape bounds use height for x and width for y. Apart from the zero
                        // floor, both limits apply only when clampEnabled.
                        if (xDelta < 0) {
                            AccService.grip3LandX = 0;
                        } else {
                            if (AccService.clampEnabled && xDelta > AccService.height - AccService.gripSize) {

                                AccService.grip3LandX = AccService.height - AccService.gripSize;
                            } else {
                                AccService.grip3LandX = (int) xDelta;
                            }
                        }
                        if (yDelta < 0) {

                            AccService.grip3LandY = 0;
                        } else {
                            if (AccService.clampEnabled && yDelta > AccService.width - AccService.gripSize) {

                                AccService.grip3LandY = AccService.width - AccService.gripSize;
                            } else {
                                AccService.grip3LandY = (int) yDelta;
                            }
                        }
                        AccService.params.x = AccService.grip3LandX;
                        AccService.params.y = AccService.grip3LandY;

                        AccService.windowManager.updateViewLayout(AccService.thirdGripView, AccService.params);
                        AccService.currentAppSettings.grip3Landscape.x = AccService.grip3LandX;
                        AccService.currentAppSettings.grip3Landscape.y = AccService.grip3LandY;
                    }

                    // One save covers whichever orientation was updated.
                    AccService.saveAppSettings(AccService.currentAppIndex);

                    // Ends the drag. Later MOVE events are ignored until the next ACTION_DOWN.
                    AccService.gripActive = false;
                    AccService.gestureValid = false;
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
