package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.Log;
import android.view.View;

/**
 * Both outcomes set canStart and make recorderLabelLayout visible again, so the recorder
 * overlay reappears whether the gesture finishes or is cancelled.
 */
class RecordingGestureCallback extends AccessibilityService.GestureResultCallback {
	final AccService accService;
	RecordingGestureCallback(AccService as) {
		accService = as;
	}
   @Override
   public void onCancelled(GestureDescription gestureDescription) {
	     super.onCancelled(gestureDescription);
		if (accService.LOG) Log.d("MotionScroll", "RECORDING GESTURE CANCELLED BY USER");
		accService.canStart = true;
		//show the recorder overlay again
		accService.recorderLabelLayout.setVisibility(View.VISIBLE);
		if (accService.LOG) Log.d("MotionScroll", "recorder overlay switched on");
	     return;
   }
   @Override
   public void onCompleted(GestureDescription gestureDescription) {
	     super.onCompleted(gestureDescription);
		accService.canStart = true;
		//show the recorder overlay again
		accService.recorderLabelLayout.setVisibility(View.VISIBLE);
		if (accService.LOG) Log.d("MotionScroll", "recorder overlay switched on");
	     return;
   }
}
