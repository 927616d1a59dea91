/*
 * Dialog button handler that closes its dialog by cancelling it; unlike a plain dismiss, this also
 * notifies the dialog's cancel listener.
 */
package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class MainDismissListener implements DialogInterface.OnClickListener {
	final MainActivity main;

	MainDismissListener(MainActivity mainActivity) {
		main = mainActivity;
	}

	@Override public void onClick(DialogInterface dialog, int which) {					
		dialog.cancel();
	}
}
