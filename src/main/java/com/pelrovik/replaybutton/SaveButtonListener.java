/*
 * Handles Save on the settings form. It copies the edit boxes and checkboxes into the activity's
 * fields and checks the length and interval limits against the entitlement flags. Values that pass
 * are stored in the default shared preferences, and the app's settings are broadcast for reloading
 * before the form closes; otherwise an upgrade dialog is shown.
 */
package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.pelrovik.volumekeyclicker.R;

class SaveButtonListener implements View.OnClickListener, DialogOwner {
	final ContextMenuActivity menu;

	SaveButtonListener(ContextMenuActivity contextMenuActivity) {
		menu = contextMenuActivity;
	}

	@Override public void onClick(View arg0) {
		menu.readFields();
		CheckBox cb = menu.findViewById(R.id.checkBox1);
		menu.brightScreen = cb.isChecked();
		cb = menu.findViewById(R.id.checkBox2);
		menu.recordMode = cb.isChecked();

		// Free users need a length from 1 to 10000 unless freeClicks is set, and an interval other
		// than 1 unless unlimitedClicks is set. Paid users skip both checks.
		if ((menu.isPaid || menu.freeClicks || (menu.len >= 1 && menu.len <= 10000)) && (menu.isPaid || menu.unlimitedClicks || menu.interval != 1)) {    					
			// Duration is capped at 60000 and kept durationMargin (5) below interval and
			// playbackRate when they are non-zero, then raised to at least 1. Duration 500 with
			// interval 100 becomes 95; with interval 3 it would be -2 and becomes 1.
			int d = menu.duration;
			if (d > 60000)
				d = 60000;
			if (d > menu.interval - menu.durationMargin
					&& menu.interval != 0)
				d = menu.interval - menu.durationMargin;
			if (d > menu.playbackRate - menu.durationMargin
					&& menu.playbackRate != 0)
				d = menu.playbackRate - menu.durationMargin;
			if (d < 1)
				d = 1;
			menu.duration = d;
			
			menu.textBuffer.delete(0, menu.textBuffer.length());
			menu.textBuffer.append(menu.appNum);			
			final String appNumText = menu.textBuffer.toString();
			final int currentSlot = menu.currentSlot;
			menu.textBuffer.delete(0, menu.textBuffer.length());
			menu.textBuffer.append(currentSlot);	
			String slotText = menu.textBuffer.toString();
			String slotSuffix; 
			if (currentSlot == 0) {
				// first slot has no suffix
				slotSuffix = ""; 
			} else {
				slotSuffix = "-" + slotText; 
			}
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("interval_" + appNumText, menu.interval);
			e.putInt("len_" + appNumText, menu.len);
			e.putInt("duration_" + appNumText, menu.duration);
			e.putInt("random_rate_" + appNumText, menu.randomRate);
			e.putBoolean("bright_" + appNumText, menu.brightScreen);
			e.putBoolean("record_mode_" + appNumText, menu.recordMode);
			// Playback keys carry the slot: slot 2 of app 7 writes playback_len-2_7, and slot 0
			// writes playback_len_7. The keys above are per app only.
			e.putInt("playback_len" + slotSuffix + "_" + appNumText, menu.playbackLen);
			e.putInt("playback_rate" + slotSuffix + "_" + appNumText, menu.playbackRate);
			e.putInt("playback_duration" + slotSuffix + "_" + appNumText, menu.playbackDuration);
			e.putInt("playback_normal_duration" + slotSuffix + "_" + appNumText, menu.playbackNormalDuration);
			e.putInt("playback_longpress_duration" + slotSuffix + "_" + appNumText, menu.playbackLongpressDuration);
			// commit writes synchronously, so the values are already stored when receivers of the
			// broadcast below read them.
			e.commit();

			Intent i = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
			i.putExtra("command", "refresh_app_setting");
			i.putExtra("app_num", menu.appNum);
			menu.sendBroadcast(i);
			menu.finish();

		} else { AlertDialog.Builder builder = new AlertDialog.Builder(menu);
			builder.setTitle(R.string.upgrade_popup_title);
			builder.setCancelable(true);
			DialogInterface.OnClickListener okListener;
			// When both checks fail, the length message is the one shown.
			if (!menu.isPaid && !menu.freeClicks && (menu.len < 1 || menu.len > 10000)) {
				builder.setMessage(R.string.upgrade_popup_text);

				okListener = new LengthUpgradeCancelListener(this);
			} else {
				builder.setMessage(R.string.upgrade_popup_text2);
				okListener = new IntervalUpgradeCancelListener(this);
			}
			builder.setPositiveButton(R.string.upgrade_popup_ok, okListener);
			builder.create().show();
		}
	}

}
