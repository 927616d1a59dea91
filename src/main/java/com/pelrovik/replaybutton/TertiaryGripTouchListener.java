package com.pelrovik.replaybutton;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the tertiary grip overlay, saves where it is dropped, and disables it if it is dropped on
 * the remove area. The gesture flags and params on AccService are shared with the other grip
 * listeners.
 */
class TertiaryGripTouchListener implements View.OnTouchListener {
	final AccService accService;
	private int rawX, rawY, downX, downY, gripOffsetX, gripOffsetY, gripWidth, gripHeight;
	boolean move;
	boolean gestureCancelled;

	TertiaryGripTouchListener(AccService as) {
		accService = as;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//ignore all touches while touch input is locked
		if (accService.touchLocked) {
			// Returning false leaves the event unconsumed, so nothing moves or saves while touch
			// is locked.
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//with more than one overlay active, show the pressed grip image
				if (accService.countActiveOverlays() > 1) {
					if (!accService.highlighted) {
						accService.gripImage.setImageBitmap(accService.pressedNormalBitmap);
					} else {
						accService.gripImage.setImageBitmap(accService.pressedActiveBitmap);
					}
				}
				accService.gestureSuppressed = false;
				move = true;
				gestureCancelled = false;
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				Log.d("MotionScroll", "lastX = " + downX + " / lastY = " + downY);
				rawX = downX;
				rawY = downY;
				// The finger's offset inside the grip is kept for the whole drag so the grip does
				// not jump under the finger. A grip at (100, 200) touched at (130, 215) gives (30,
				// 15), and a move to (400, 500) then puts the grip at (370, 485).
				if (!accService.landscape) {
					gripOffsetX = rawX - accService.tertiaryPortraitX;
					gripOffsetY = rawY - accService.tertiaryPortraitY;
					gripWidth = accService.width;
					gripHeight = accService.height;
				} else {
					gripOffsetX = rawX - accService.tertiaryLandscapeX;
					gripOffsetY = rawY - accService.tertiaryLandscapeY;
					gripHeight = accService.width;
					gripWidth = accService.height;
				}
				Log.d("MotionScroll", "gripW = " + gripOffsetX + " / gripH = " + gripOffsetY);

				// Set last, so MOVE and UP act only after a DOWN has stored the offsets for this
				// grip.
				accService.gestureActive = true;
				break;

			case MotionEvent.ACTION_MOVE:
				rawX = (int) event.getRawX();
				rawY = (int) event.getRawY();
				if (accService.gestureActive) {
					int gripX = rawX - gripOffsetX;
					int gripY = rawY - gripOffsetY;
					// Moves follow the finger unclamped; clamping happens only on UP.
					accService.params.x = rawX - gripOffsetX;
					accService.params.y = rawY - gripOffsetY;
					accService.windowManager.updateViewLayout(accService.tertiaryGripView, accService.params);

					boolean removeGrip = false;
					if (!accService.landscape) {
						// True when the gripSize square overlaps the remove area. With removeX
						// 500, gripSize 80 and removeWidth 120, gripX from 421 to 619 counts.
						removeGrip = gripX > (accService.portraitRemoveX - accService.gripSize) &&
								gripX < (accService.portraitRemoveX + accService.removeWidth) &&
								gripY > (accService.portraitRemoveY - accService.gripSize) &&
								gripY < (accService.portraitRemoveY + accService.removeHeight);
					} else {
						removeGrip = gripX > (accService.landscapeRemoveX - accService.gripSize) &&
								gripX < (accService.landscapeRemoveX + accService.removeWidth) &&
								gripY > (accService.landscapeRemoveY - accService.gripSize) &&
								gripY < (accService.landscapeRemoveY + accService.removeHeight);

					}
					if (removeGrip) {
						//grip dragged onto the remove area: disable it and take it off the screen
						if (!accService.landscape) {
							accService.tertiaryPortraitEnabled = false;
							accService.currentAppSettings.tertiaryPortraitEnabled = false;
						} else {
							accService.tertiaryLandscapeEnabled = false;
							accService.currentAppSettings.tertiaryLandscapeEnabled = false;
						}
						accService.saveAppSettings(accService.currentAppIndex);
						accService.removeTertiaryGripView();
						Log.d("MotionScroll", "click9 removed");
						// Clearing gestureActive stops later MOVE events from repositioning the
						// removed view, and gestureCancelled stops UP from saving a position for
						// it.
						accService.gestureActive = false;
						accService.gestureCommitted = false;
						if (accService.LOG) Log.d("MotionScroll", "gesture invalidated");
						gestureCancelled = true;
						if (accService.highlighted == false) {
							accService.gripImage.setImageBitmap(accService.normalBitmap);
						} else {
							accService.gripImage.setImageBitmap(accService.activeBitmap);
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				if (accService.highlighted == false) {
					accService.gripImage.setImageBitmap(accService.normalBitmap);
				} else {
					accService.gripImage.setImageBitmap(accService.activeBitmap);
				}
				move = false;
				rawX = (int) event.getRawX();
				rawY = (int) event.getRawY();
				if (accService.gestureActive && !gestureCancelled) {
					int gripX = rawX - gripOffsetX;
					int gripY = rawY - gripOffsetY;
					if (!accService.landscape) {
						// Holds the grip on screen: with width 1080 and gripSize 120, gripX stays
						// in 0..960. The bottom edge is held only when clampToBounds is set.
						if (gripX < 0) {
							accService.tertiaryPortraitX = 0;
						} else if (gripX > (accService.width - accService.gripSize)) {
							accService.tertiaryPortraitX = accService.width - accService.gripSize;
						} else {
							accService.tertiaryPortraitX = gripX;
						}
						if (gripY < 0) {
							accService.tertiaryPortraitY = 0;
						} else if (accService.clampToBounds && gripY > (accService.height - accService.gripSize)) {
							gripY = accService.height - accService.gripSize;
							accService.tertiaryPortraitY = gripY;
						} else {
							accService.tertiaryPortraitY = gripY;
						}
						accService.params.x = accService.tertiaryPortraitX;
						accService.params.y = accService.tertiaryPortraitY;
						accService.windowManager.updateViewLayout(accService.tertiaryGripView, accService.params);
						accService.currentAppSettings.tertiaryPortraitPos.x = accService.tertiaryPortraitX;
						accService.currentAppSettings.tertiaryPortraitPos.y = accService.tertiaryPortraitY;
					} else {
						// In landscape, X is bounded by height and Y by width.
						if (gripX < 0) {
							accService.tertiaryLandscapeX = 0;
						} else if (accService.clampToBounds && gripX > (accService.height - accService.gripSize)) {
							accService.tertiaryLandscapeX = accService.height - accService.gripSize;
						} else {
							accService.tertiaryLandscapeX = gripX;
						}
						if (gripY < 0) {
							accService.tertiaryLandscapeY = 0;
						} else if (accService.clampToBounds && gripY > (accService.width - accService.gripSize)) {
							gripY = accService.width - accService.gripSize;
							accService.tertiaryLandscapeY = gripY;
						} else {
							accService.tertiaryLandscapeY = gripY;
						}
						accService.params.x = accService.tertiaryLandscapeX;
						accService.params.y = accService.tertiaryLandscapeY;
						accService.windowManager.updateViewLayout(accService.tertiaryGripView, accService.params);
						accService.currentAppSettings.tertiaryLandscapePos.x = accService.tertiaryLandscapeX;
						accService.currentAppSettings.tertiaryLandscapePos.y = accService.tertiaryLandscapeY;
					}
					accService.saveAppSettings(accService.currentAppIndex);

					//reset
					accService.gestureActive = false;
					accService.gestureCommitted = false;
					if (accService.LOG) Log.d("MotionScroll", "gesture invalidated");
				}
				break;
			default:
				// Other actions, ACTION_CANCEL included, go unconsumed and leave gestureActive
				// set.
				return false;
		}

		return true;
	}
}
