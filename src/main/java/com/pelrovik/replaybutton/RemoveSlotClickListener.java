/*
 * Shows a dialog when the remove-slot control is clicked. With more than one recording it asks for
 * confirmation, and RemoveSlotConfirmListener does the removal while DismissDialogListener
 * cancels; otherwise it only explains that the last slot stays. Each listener gets this object to
 * reach the activity.
 */
package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.view.View;

import com.pelrovik.volumekeyclicker.R;

class RemoveSlotClickListener implements View.OnClickListener {
	//asks for confirmation before removing the current slot,
	//or tells the user that the last slot can't be removed
	final ManageRecordingsActivity activity;
	RemoveSlotClickListener(ManageRecordingsActivity mra) {
		activity = mra;
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder;
		// The confirm path selects a neighbouring recording, so at least two must exist; a size of
		// 1 falls to the message-only branch.
		if (activity.recordings.size() > 1) {
			builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.remove_popup_title);
			builder.setCancelable(true);
			builder.setMessage(R.string.remove_popup_text);
			builder.setPositiveButton(R.string.popup_positive,
					new RemoveSlotConfirmListener(this));
			builder.setNegativeButton(R.string.popup_negative,
					new DismissDialogListener(this));
		} else {
			builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.remove_popup_title);
			builder.setCancelable(true);
			builder.setMessage(R.string.last_slot_popup_text);
			builder.setPositiveButton(R.string.popup_ok,
					new LastSlotDismissListener(this));
		}

		builder.create().show();
	}
}
