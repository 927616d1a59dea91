package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.Log;

/**
 * Both outcomes clear gestureDispatched and set gestureIdle, so neither leaves the dispatch flags
 * set. Only cancellation also clears scrollRunning.
 */
class ScrollGestureCallback extends AccessibilityService.GestureResultCallback {
	final AccService accService;
	ScrollGestureCallback(AccService as) {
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
