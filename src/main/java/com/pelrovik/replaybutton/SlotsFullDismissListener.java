package com.pelrovik.replaybutton;

import android.content.DialogInterface;

/**
 * OK-button handler for the slots-full popup.
 */
class SlotsFullDismissListener implements DialogInterface.OnClickListener {
    final AddRecordingClickListener outer;

    SlotsFullDismissListener(AddRecordingClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Closes the popup; no slot is touched.
        dialogInterface.cancel();
    }
}
