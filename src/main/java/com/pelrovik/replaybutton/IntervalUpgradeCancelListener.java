package com.pelrovik.replaybutton;

import android.content.DialogInterface;

/**
 * Button of the interval upgrade dialog. It only cancels the dialog.
 */
class IntervalUpgradeCancelListener implements DialogInterface.OnClickListener {
	final SaveButtonListener owner;

	IntervalUpgradeCancelListener(SaveButtonListener saveButtonListener) {
		owner = saveButtonListener;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
