/*
 * Dialog button handler that opens the system Accessibility settings screen, started from the main
 * activity. The alert dialog's default button handling closes the dialog.
 */
package com.pelrovik.replaybutton;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenAccessibilitySettingsListener implements DialogInterface.OnClickListener {
	final MainActivity main;

	OpenAccessibilitySettingsListener(MainActivity mainActivity) {
		main = mainActivity;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		main.startActivity(i);
	}
}
