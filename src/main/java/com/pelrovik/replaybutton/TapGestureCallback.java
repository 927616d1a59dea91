package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.Log;

/**
 * A dispatched tap has ended: both outcomes clear gestureDispatched and set canStart, so the next
 * tap may start.
 */
class TapGestureCallback extends AccessibilityService.GestureResultCallback {
	final AccService accService;
	TapGestureCallback(AccService as) {
		accService = as;
	}
   @Override
   public void onCancelled(GestureDescription gestureDescription) {
	     super.onCancelled(gestureDescription);
		 accService.gestureDispatched = false;
	   if (accService.LOG) Log.d("MotionScroll", "GESTURE CANCELLED BY USER");
	   accService.canStart = true;
	     return;
   }
   @Override
   public void onCompleted(GestureDescription gestureDescription) {
	     super.onCompleted(gestureDescription);
	     accService.gestureDispatched = false;
		 accService.canStart = true;
	     return;
   }
}
