/*
 * Moves the click-target-7 overlay with the finger and stores its final spot for the current app
 * and orientation. ACTION_DOWN records the finger's offset from the saved position and sets
 * gestureActive on AccService, and MOVE and UP act only while that flag is set. MOVE writes the
 * shared params, re-lays out click7Layout without clamping and removes the grip when it overlaps
 * the panel. UP clamps the position, copies it into currentAppSettings, saves once and clears
 * gestureActive and gestureQueued.
 */
package com.pelrovik.replaybutton;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the overlay of click target 7, saves where it is dropped, and disables it if it is dropped on
 * the remove area. The gesture flags and params live on AccService and are shared with the other
 * grip listeners.
 */
class Click7TouchListener implements View.OnTouchListener {
	/**
	 * Holds every position, flag, layout param and settings record this listener touches. This
	 * class keeps only the state of the current drag.
	 */
	final AccService accService;
	/**
	 * rawX and rawY follow the latest event, downX and downY the touch-down point. gripWidth and
	 * gripHeight take the screen extents, swapped in landscape.
	 */
	private int rawX, rawY, downX, downY, gripOffsetX, gripOffsetY, gripWidth, gripHeight;
	boolean move;
	/**
	 * Set when this drag removed the grip, which keeps ACTION_UP from saving. Cleared on the next
	 * DOWN.
	 */
	boolean gestureCancelled;

	/**
	 * Only stores the service. Gesture fields stay zero or false until the first DOWN.
	 */
	Click7TouchListener(AccService as) {
		accService = as;
	}

	/**
	 * Silences the lint warning given for onTouch handlers that do not call performClick.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//ignore all touches while touch input is locked
		if (accService.touchLocked) {
			// Returning false leaves the event unconsumed, so nothing moves or saves while touch
			// is locked.
			return false;
		}

		// getAction keeps the pointer index bits, so a second finger's down or up matches no case
		// and falls to default.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//with more than one overlay active, show the pressed grip image
				if (accService.countActiveOverlays() > 1) {
					if (accService.brightMode == false) {
						accService.panelView.setImageBitmap(accService.panelCloseIcon);
					} else {
						accService.panelView.setImageBitmap(accService.brightPanelCloseIcon);
					}
				}
				accService.touchMoved = false;
				move = true;
				// Must be reset here. A true left over from a removal would block saving on every
				// later drag.
				gestureCancelled = false;
				// Raw screen coordinates, since coordinates relative to the moving view would
				// shift with it.
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				Log.d("MotionScroll", "lastX = " + downX + " / lastY = " + downY);
				rawX = downX;
				rawY = downY;
				// The finger's offset inside the grip is kept for the whole drag so the grip does
				// not jump under the finger. A grip at (100, 200) touched at (130, 215) gives an
				// offset of (30, 15), and a move to (400, 500) then puts the grip at (370, 485).
				if (!accService.landscape) {
					// Portrait offsets are taken from the saved portrait position, and landscape
					// offsets from the landscape one.
					gripOffsetX = rawX - accService.click7PosX;
					gripOffsetY = rawY - accService.click7PosY;
					gripWidth = accService.width;
					gripHeight = accService.height;
				} else {
					gripOffsetX = rawX - accService.click7PosXLandscape;
					gripOffsetY = rawY - accService.click7PosYLandscape;
					// Landscape swaps the extents: height bounds x and width bounds y.
					gripWidth = accService.height;
					gripHeight = accService.width;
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
					// Grip top-left for this finger position, used for the overlap test below.
					int gripX = rawX - gripOffsetX;
					int gripY = rawY - gripOffsetY;
					// Moves follow the finger unclamped; clamping happens only on UP.
					accService.params.x = rawX - gripOffsetX;
					accService.params.y = rawY - gripOffsetY;
					// The shared params are changed in place, so the unclamped position stays in
					// them after this call.
					accService.windowManager.updateViewLayout(accService.click7Layout, accService.params);
					boolean removeGrip = false;
					if (!accService.landscape) {
						// True when the gripSize square overlaps the remove area. With panelPosX
						// 500, gripSize 80 and panelWidth 120, gripX from 421 to 619 counts.
						removeGrip = gripX > (accService.panelPosX - accService.gripSize) &&
							gripX < (accService.panelPosX + accService.panelWidth) &&
							gripY > (accService.panelPosY - accService.gripSize) &&
							gripY < (accService.panelPosY + accService.panelHeight);
					} else {
						// Landscape has its own panel position but shares panelWidth, panelHeight
						// and gripSize with portrait.
						removeGrip = gripX > (accService.panelPosXLandscape - accService.gripSize) &&
							gripX < (accService.panelPosXLandscape + accService.panelWidth) &&
							gripY > (accService.panelPosYLandscape - accService.gripSize) &&
							gripY < (accService.panelPosYLandscape + accService.panelHeight);

					}
					if (removeGrip) {
						//grip dragged onto the remove area: disable it and take it off the screen
						if (!accService.landscape) {
							// Only the orientation the drop happened in loses its grip. The other
							// orientation's flag is untouched.
							accService.click7Exists = false;
							accService.currentAppSettings.click7Exists = false;
						} else {
							accService.click7ExistsLandscape = false;
							accService.currentAppSettings.click7ExistsLandscape = false;
						}
						// Saved right away because the UP branch, the usual save point, is skipped
						// after a removal.
						accService.saveAppSettings(accService.currentAppIndex);
						accService.removeClick7Overlay();
						Log.d("MotionScroll", "click7 removed");
						// Clearing gestureActive stops later MOVE events from repositioning the
						// removed view, and gestureCancelled stops UP from saving a position for
						// it.
						accService.gestureActive = false;
						accService.gestureQueued = false;
						if (accService.LOG) Log.d("MotionScroll", "gesture invalidated");
						gestureCancelled = true;
						// Puts the idle icon back at once instead of waiting for UP.
						if (accService.brightMode == false) {
							accService.panelView.setImageBitmap(accService.panelIcon);
						} else {
							accService.panelView.setImageBitmap(accService.brightPanelIcon);
						}
					}
				}
				// MOVE is consumed even when gestureActive is false, so the rest of a drag after a
				// removal is swallowed.
				break;

			case MotionEvent.ACTION_UP:
				// The idle icon is restored on every release, saved or not.
				if (accService.brightMode == false) {
					accService.panelView.setImageBitmap(accService.panelIcon);
				} else {
					accService.panelView.setImageBitmap(accService.brightPanelIcon);
				}
				move = false;
				// The release point, not the last MOVE, decides the saved position.
				rawX = (int) event.getRawX();
				rawY = (int) event.getRawY();
				if (accService.gestureActive && !gestureCancelled) {
					int gripX = rawX - gripOffsetX;
					int gripY = rawY - gripOffsetY;
					if (!accService.landscape) {
						// Holds the grip on screen: with width 1080 and gripSize 120, gripX stays
						// in 0..960. The bottom edge is held only when clampEnabled is set.
						if (gripX < 0) {
							accService.click7PosX = 0;
						} else if (gripX > (accService.width - accService.gripSize)) {
							accService.click7PosX = accService.width - accService.gripSize;
						} else {
							accService.click7PosX = gripX;
						}
						// The top edge is floored at 0 whatever clampEnabled is.
						if (gripY < 0) {
							accService.click7PosY = 0;
						} else if (accService.clampEnabled && gripY > (accService.height - accService.gripSize)) {
							gripY = accService.height - accService.gripSize;
							accService.click7PosY = gripY;
						} else {
							accService.click7PosY = gripY;
						}
						// params take the clamped values so the drawn grip matches what is saved.
						accService.params.x = accService.click7PosX;
						accService.params.y = accService.click7PosY;
						accService.windowManager.updateViewLayout(accService.click7Layout, accService.params);
						// Copied into the portrait entry of currentAppSettings, which
						// saveAppSettings then stores.
						accService.currentAppSettings.click7Position.x = accService.click7PosX;
						accService.currentAppSettings.click7Position.y = accService.click7PosY;
					} else {
						// In landscape, X is bounded by height and Y by width.
						if (gripX < 0) {
							accService.click7PosXLandscape = 0;
						} else if (accService.clampEnabled && gripX > (accService.height - accService.gripSize)) {
							// Example: with clampEnabled, height 1920 and gripSize 120 cap
							// click7PosXLandscape at 1800. Without clampEnabled only the zero
							// floor applies.
							accService.click7PosXLandscape = accService.height - accService.gripSize;
						} else {
							accService.click7PosXLandscape = gripX;
						}
						if (gripY < 0) {
							accService.click7PosYLandscape = 0;
						} else if (accService.clampEnabled && gripY > (accService.width - accService.gripSize)) {
							gripY = accService.width - accService.gripSize;
							accService.click7PosYLandscape = gripY;
						} else {
							accService.click7PosYLandscape = gripY;
						}
						accService.params.x = accService.click7PosXLandscape;
						accService.params.y = accService.click7PosYLandscape;
						accService.windowManager.updateViewLayout(accService.click7Layout, accService.params);
						// Only the landscape entry changes. The portrait position stays as it was.
						accService.currentAppSettings.click7PositionLandscape.x = accService.click7PosXLandscape;
						accService.currentAppSettings.click7PositionLandscape.y = accService.click7PosYLandscape;
					}
					// A single save covers whichever orientation was just updated.
					accService.saveAppSettings(accService.currentAppIndex);

					//reset
					accService.gestureActive = false;
					accService.gestureQueued = false;
					if (accService.LOG) Log.d("MotionScroll", "gesture invalidated");
				}
				break;
			default:
				// Other actions, ACTION_CANCEL included, go unconsumed and leave gestureActive
				// set.
				return false;
		}

		// DOWN, MOVE and UP all reach here, so they are always consumed while unlocked.
		return true;
	}
}
