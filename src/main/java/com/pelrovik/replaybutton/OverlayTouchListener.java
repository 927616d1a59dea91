package com.pelrovik.replaybutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for the floating grip. A hold starts a drag after a delay, a tap acts on which
 * vertical quarter was hit, and a sideways swipe restores a docked grip.
 */
class OverlayTouchListener implements View.OnTouchListener {

    boolean wasScrolling;
    int lastX, lastY, x, y;
    int dragOffsetX, dragOffsetY;
    boolean inLongPress, fingerDown;
    boolean docked;
    final AccService service;

    OverlayTouchListener(AccService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press cancels any drag start still pending from the previous press.
                service.handler.removeCallbacks(service.dragStartTask);
                service.gestureQueued = false;
                inLongPress = false;
                fingerDown = true;
                wasScrolling = service.timerRunning || service.gestureDispatched;
                // Docked state is taken at press time and used again on release. A docked grip
                // ignores taps but still reacts to sideways swipes.
                docked = !service.landscape && service.hidden || service.landscape && service.hiddenLandscape;

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                Log.d("MotionScroll", "lastX = " + lastX + " / lastY = " + lastY);
                int localX = (int) event.getX();
                int localY = (int) event.getY();

                if (AccService.LOG) Log.d("MotionScroll", "landscape = " + service.landscape);
                // The offset is the view's screen top minus the stored position. For example, raw
                // y 250, local y 30 and panelPosY 100 give 220 - 100 = 120.
                if (!service.landscape) service.offsetY = -(service.panelPosY - (lastY - localY));
                else service.offsetYLandscape = -(service.panelPosYLandscape - (lastY - localY));
                if (AccService.LOG) Log.d("MotionScroll", "offset_y = " + service.offsetY);
                if (AccService.LOG) Log.d("MotionScroll", "offset_y_l = " + service.offsetYLandscape);

                if (!service.landscape) service.offsetX = -(service.panelPosX - (lastX - localX));
                else service.offsetXLandscape = -(service.panelPosXLandscape - (lastX - localX));
                if (AccService.LOG) Log.d("MotionScroll", "offset_x = " + service.offsetX);
                if (AccService.LOG) Log.d("MotionScroll", "offset_x_l = " + service.offsetXLandscape);

                // A docked grip cannot be dragged, and pressing it does not stop a running timer.
                if (!docked)
                {
                    x = lastX;
                    y = lastY;
                    if (!service.timerRunning) {
                        if (AccService.LOG) Log.d("MotionScroll", "wait for drag");
                        if (!service.landscape) {
                            // Finger offset from the grip's stored corner. It is kept for the
                            // whole drag so the grip does not jump under the finger.
                            dragOffsetX = x - service.panelPosX;
                            dragOffsetY = y - service.panelPosY;
                        } else {
                            dragOffsetX = x - service.panelPosXLandscape;
                            dragOffsetY = y - service.panelPosYLandscape;
                        }
                        service.dragStartTask = new DragStartTask(this);
                        // Dragging is started later by DragStartTask, after longPressTimeout. The next
                        // press cancels it if it has not run yet.
                        service.handler.postDelayed(service.dragStartTask, service.longPressTimeout);
                    } else {
                        // While the timer runs, a press stops it, or stops the recording. It is
                        // marked as a long press so the release does nothing.
                        if (!service.recording) service.stopTimer(true);
                        else service.stopRecording(true);
                        inLongPress = true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                x = (int) event.getRawX();
                y = (int) event.getRawY();

                // Moves made before dragging is set do not move the window.
                if (service.dragging)
                {
                    if (!service.landscape) {
                        // The same finger offset applies in both orientations.
                        service.params.x = x - dragOffsetX;
                        service.params.y = y - dragOffsetY;
                    } else {
                        service.params.x = x - dragOffsetX;
                        service.params.y = y - dragOffsetY;
                    }
                    service.windowManager.updateViewLayout(service.panelLayout, service.params);
                }

                break;

            case MotionEvent.ACTION_UP:
                fingerDown = false;
                // A release after a press that stopped the timer, or a release during scrolling,
                // is ignored.
                if (!inLongPress && !service.gestureDispatched) {
                    int clickX = x = (int) event.getRawX();
                    int clickY = y = (int) event.getRawY();
                    localY = (int) event.getY();

                    Log.d("MotionScroll", "dragging = " + service.dragging);

                    if (service.dragging) {
                        Log.d("MotionScroll", "end dragging");

                        // Clamp the dropped position to the screen bounds
                        int dX = x - dragOffsetX;
                        int dY = y - dragOffsetY;
                        if (!service.landscape) {
                            // Portrait x is kept within [panelMargin, width - panelWidth -
                            // panelMargin]. For example, width 1080, grip 100 and margin 20 allow
                            // 20..960. The y axis works the same way with height.
                            if (dX < service.panelMargin) service.panelPosX = service.panelMargin;
                            else if (dX > service.width - service.panelWidth - service.panelMargin) service.panelPosX = service.width - service.panelWidth - service.panelMargin;
                            else service.panelPosX = dX;
                            if (dY < service.panelMargin) service.panelPosY = service.panelMargin;
                            else if (dY > service.height - service.panelHeight - service.panelMargin) service.panelPosY = service.height - service.panelHeight - service.panelMargin;
                            else service.panelPosY = dY;
                            service.params.x = service.panelPosX;
                            service.params.y = service.panelPosY;
                            service.windowManager.updateViewLayout(service.panelLayout, service.params);
                            service.currentAppSettings.panelPosition.x = service.panelPosX;
                            service.currentAppSettings.panelPosition.y = service.panelPosY;
                        } else {
                            // In landscape the axes swap: x is bounded by height and y is bounded
                            // by width.
                            if (dX < service.panelMargin) service.panelPosXLandscape = service.panelMargin;
                            else if (dX > service.height - service.panelWidth - service.panelMargin) service.panelPosXLandscape = service.height - service.panelWidth - service.panelMargin;
                            else service.panelPosXLandscape = dX;
                            if (dY < service.panelMargin) service.panelPosYLandscape = service.panelMargin;
                            else if (dY > service.width - service.panelHeight - service.panelMargin) service.panelPosYLandscape = service.width - service.panelHeight - service.panelMargin;
                            else service.panelPosYLandscape = dY;
                            service.params.x = service.panelPosXLandscape;
                            service.params.y = service.panelPosYLandscape;
                            service.windowManager.updateViewLayout(service.panelLayout, service.params);
                            service.currentAppSettings.panelPositionLandscape.x = service.panelPosXLandscape;
                            service.currentAppSettings.panelPositionLandscape.y = service.panelPosYLandscape;
                        }
                        // The clamped position is written into the current app's settings and
                        // saved.
                        service.saveAppSettings(service.currentAppIndex);
                        service.dragging = false;
                    } else {
                        Log.d("MotionScroll", "x = " + x + " / y = " + y);
                        int clickDiffX = lastX - clickX;
                        int clickDiffY = lastY - clickY;
                        int absClickDiffX = Math.abs(clickDiffX);
                        int absClickDiffY = Math.abs(clickDiffY);

                        // Movement under touchSlop on both axes counts as a tap. Anything larger
                        // is handled as a swipe.
                        if (absClickDiffX < service.touchSlop && absClickDiffY < service.touchSlop) {
                            // Taps on a docked grip end here, without the refresh and save below.
                            if (docked) break;
                            if (AccService.LOG) Log.d("MotionScroll", "tap");
                            // The grip is split vertically into four touch zones
                            if (localY < (service.panelHeight / 4) || service.miniMode) {
                                // The top quarter, or any tap while miniMode, toggles the popup
                                // for the current orientation. In record mode with no recording
                                // in the slot it starts a recording.
                                if (service.recordMode && !service.hasRecorded && !service.recording) {
                                    service.startRecording();
                                    break;
                                }
                                if (!service.landscape) service.activated = !service.activated;
                                else service.activatedLandscape = !service.activatedLandscape;
                            } else {
                                // Second quarter: closes an open popup. Otherwise it toggles the
                                // secondary button, or opens MainActivity when the paid flag is
                                // not set.
                                if (localY < (service.panelHeight / 2)) {
                                    // In record mode it opens the recordings of this app.
                                    if (service.recordMode && !service.recording) {
                                        Intent intent = new Intent(service, ManageRecordingsActivity.class);
                                        intent.putExtra("app_num", service.currentAppIndex);
                                        intent.putExtra("cur_slot", service.currentSlot);
                                        intent.putExtra("playback_len", service.playbackLength);
                                        intent.putExtra("playback_rate", service.playbackRate);
                                        intent.putExtra("playback_duration", service.playbackDuration);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        service.startActivity(intent);
                                        break;
                                    }
                                    if ((!service.landscape ? service.activated : service.activatedLandscape)) {
                                        if (!service.landscape) service.activated = false;
                                        else service.activatedLandscape = false;
                                    } else {
                                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(service);
                                        final boolean paid = sharedPref.getBoolean("paid", false);
                                        if (AccService.LOG) Log.d("MotionScroll", "paid = " + paid);
                                        if (paid) {
                                            if (!service.landscape) {
                                                if (!service.click2Exists) {
                                                    // The new secondary button is centred on screen. For
                                                    // example, 1080x1920 with gripSize 120 gives (480,
                                                    // 900).
                                                    service.click2PosX = (service.width / 2) - (service.gripSize / 2);
                                                    service.click2PosY = (service.height / 2) - (service.gripSize / 2);
                                                    service.click2Exists = true;
                                                    service.addClick2Overlay();
                                                    service.copyStateToAppSettings();
                                                    service.saveAppSettings(service.currentAppIndex);
                                                    if (AccService.LOG) Log.d("MotionScroll", "click2 added");
                                                    service.gesture2Queued = false;
                                                    if (AccService.LOG) Log.d("MotionScroll", "gesture 2 invalidated");
                                                } else {
                                                    service.click2Exists = false;
                                                    service.currentAppSettings.click2Exists = false;
                                                    service.saveAppSettings(service.currentAppIndex);
                                                    service.removeClick2Overlay();
                                                    Log.d("MotionScroll", "click2 removed");
                                                }
                                            } else {
                                                if (!service.click2ExistsLandscape) {
                                                    // In landscape the centre uses height for x and
                                                    // width for y.
                                                    service.click2PosXLandscape = (service.height / 2) - (service.gripSize / 2);
                                                    service.click2PosYLandscape = (service.width / 2) - (service.gripSize / 2);
                                                    service.click2ExistsLandscape = true;
                                                    service.addClick2Overlay();
                                                    service.copyStateToAppSettings();
                                                    service.saveAppSettings(service.currentAppIndex);
                                                    if (AccService.LOG) Log.d("MotionScroll", "click2 added");
                                                    service.gesture2Queued = false;
                                                    if (AccService.LOG) Log.d("MotionScroll", "gesture 2 invalidated");
                                                } else {
                                                    service.click2ExistsLandscape = false;
                                                    service.currentAppSettings.click2ExistsLandscape = false;
                                                    service.saveAppSettings(service.currentAppIndex);
                                                    service.removeClick2Overlay();
                                                    Log.d("MotionScroll", "click2 removed");
                                                }
                                            }
                                            // These branches save on their own and break, skipping
                                            // the shared refresh and save.
                                            break;
                                        } else {
                                            Intent intent2 = new Intent(service, MainActivity.class);
                                            intent2.putExtra("popup", true);
                                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            service.startActivity(intent2);
                                            break;
                                        }
                                    }
                                } else {
                                    // Third quarter: while recording, it ends the recording or
                                    // records and performs a Back. Otherwise it opens the settings
                                    // menu.
                                    if (localY < (int) (service.panelHeight * 0.75)) {
                                        if (service.recording) {
                                            if (!service.hideOnScroll && !service.recordSwitch) {
                                                // With hideOnScroll off and the alternate image not
                                                // shown, this zone finishes the recording and
                                                // updates slot 0.
                                                service.stopRecording(true);
                                                service.setRecorderOverlayState(0, true);
                                                break;
                                            }
                                            // The interval is the time since the previous recorded
                                            // event. The start time is reset so the next event is
                                            // measured from here.
                                            long interval = System.currentTimeMillis() - service.recordStartTime;
                                            service.recordStartTime = System.currentTimeMillis();
                                            service.recordedEvents.add(service.new RecordedEvent(AccService.GestureType.BACK_KEY, interval));
                                            if (AccService.LOG) Log.d("MotionScroll", "gesture recorded: BACK KEY");
                                            if (AccService.LOG) Log.d("MotionScroll", "interval = " + interval);
                                            service.performGlobalAction(AccService.GLOBAL_ACTION_BACK);
                                            break;
                                        } else {
                                            // The menu receives the current playback and recording
                                            // settings as extras.
                                            Intent intent = new Intent(service, ContextMenuActivity.class);
                                            intent.putExtra("app_num", service.currentAppIndex);
                                            intent.putExtra("cur_slot", service.currentSlot);
                                            intent.putExtra("len", service.clickLength);
                                            intent.putExtra("interval", service.clickInterval);
                                            intent.putExtra("duration", service.clickDuration);
                                            intent.putExtra("random_rate", service.randomRate);
                                            intent.putExtra("bright", service.brightMode);

                                            intent.putExtra("record_mode", service.recordMode);
                                            intent.putExtra("playback_len", service.playbackLength);
                                            intent.putExtra("playback_rate", service.playbackRate);
                                            intent.putExtra("playback_duration", service.playbackDuration);
                                            intent.putExtra("playback_normal_duration", service.playbackNormalDuration);
                                            intent.putExtra("playback_longpress_duration", service.playbackLongpressDuration);

                                            // NEW_TASK is needed because the activity is started
                                            // from a service context.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            service.startActivity(intent);
                                            break;
                                        }
                                    } else {
                                        // Bottom quarter: while recording, it stops the recording
                                        // when hideOnScroll is set, or else swaps the record/stop
                                        // image. Otherwise it docks the grip.
                                        if (service.recording) {
                                            if (service.hideOnScroll) {
                                                service.stopRecording(true);
                                                break;
                                            }
                                            if (!service.recordSwitch) {
                                                if (!service.brightMode) service.panelView.setImageBitmap(service.recordPlayingAltIcon);
                                                else service.panelView.setImageBitmap(service.brightRecordPlayingAltIcon);
                                                // recordSwitch also changes what the third
                                                // quarter does during recording.
                                                service.recordSwitch = true;
                                            } else {
                                                if (!service.brightMode) service.panelView.setImageBitmap(service.recordPlayingIcon);
                                                else service.panelView.setImageBitmap(service.brightRecordPlayingIcon);
                                                service.recordSwitch = false;
                                            }
                                            break;
                                        } else {
                                            // Dock the grip to the nearer screen edge
                                            if (!service.landscape) {
                                                // A grip exactly at the centre, for example x 540 of
                                                // width 1080, passes neither side test and is not
                                                // docked.
                                                boolean snapRight = service.panelPosX > (service.width / 2);
                                                if (!service.hidden && (service.panelPosX < (service.width / 2) || snapRight) && (service.panelPosX >= (service.width / 2) || !snapRight)) {
                                                    // The undocked x is kept so a sideways swipe can
                                                    // restore it.
                                                    service.panelPosXOld = service.panelPosX;
                                                    // A grip docked on the right sits dockedHalfWidth*2 from
                                                    // the right edge. For example, width 1080 with inset
                                                    // 30 gives x 1020.
                                                    if (snapRight) service.panelPosX = service.width - (service.dockedHalfWidth * 2);
                                                    else service.panelPosX = 0;
                                                    service.hidden = true;
                                                    service.inRight = snapRight;
                                                } else break;
                                            } else {
                                                // Landscape uses height as the horizontal extent.
                                                boolean snapRight = service.panelPosXLandscape > (service.height / 2);
                                                if (!service.hiddenLandscape && (service.panelPosXLandscape < (service.height / 2) || snapRight) && (service.panelPosXLandscape >= (service.height / 2) || !snapRight)) {
                                                    service.oldLandscapeX = service.panelPosXLandscape;
                                                    if (snapRight) service.panelPosXLandscape = service.height - (service.dockedHalfWidth * 2);
                                                    else service.panelPosXLandscape = 0;
                                                    service.hiddenLandscape = true;
                                                    service.inRightLandscape = snapRight;
                                                } else break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Only mainly horizontal swipes on a docked grip count. A tie between
                            // the axes is ignored.
                            if (!docked || absClickDiffX <= absClickDiffY) break;

                            // A sideways swipe away from the docked edge restores the previous position
                            if (AccService.LOG) Log.d("MotionScroll", "sideMove");
                            boolean moveRight = (clickX > lastX);
                            if (!service.landscape) {
                                // A swipe opposite to the stored snap side restores the saved x
                                // and clears the docked flag. A swipe toward that side does
                                // nothing.
                                if ((!service.inRight && moveRight) || (service.inRight && !moveRight)) {
                                    service.panelPosX = service.panelPosXOld;
                                    service.hidden = false;
                                } else break;
                            } else {
                                if ((!service.inRightLandscape && moveRight) || (service.inRightLandscape && !moveRight)) {
                                    service.panelPosXLandscape = service.oldLandscapeX;
                                    service.hiddenLandscape = false;
                                } else break;
                            }
                        }
                        // Reached after a popup toggle, a dock or an undock. The overlay is
                        // refreshed and the state is saved for the current app.
                        service.refreshOverlay();
                        service.copyStateToAppSettings();
                        service.saveAppSettings(service.currentAppIndex);
                    }
                }
                break;
            // Other actions, including ACTION_CANCEL, are not consumed and leave the drag state
            // unchanged.
            default: return false;
        }
        return true;
    }
}
