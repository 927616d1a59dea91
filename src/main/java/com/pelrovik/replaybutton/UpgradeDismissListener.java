package com.pelrovik.replaybutton;

import android.content.DialogInterface;

/**
 * OK-button handler for the upgrade popup.
 */
class UpgradeDismissListener implements DialogInterface.OnClickListener {
    final AddRecordingClickListener outer;

    UpgradeDismissListener(AddRecordingClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Closes the popup; nothing else changes.
        dialogInterface.cancel();
    }
}
