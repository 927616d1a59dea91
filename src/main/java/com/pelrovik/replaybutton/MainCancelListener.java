/*
 * Dialog button handler that cancels its dialog, which also notifies any cancel listener
 * registered on the dialog.
 */
package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class MainCancelListener implements DialogInterface.OnClickListener {
	final MainActivity main;

	MainCancelListener(MainActivity mainActivity) {
		main = mainActivity;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
