package com.pelrovik.replaybutton;

import android.content.DialogInterface;

/**
 * Negative-button handler for the name dialog.
 */
class NameCancelListener implements DialogInterface.OnClickListener {
    final AddRecordingClickListener outer;

    NameCancelListener(AddRecordingClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // cancel() also runs any cancel listener set on the dialog.
        dialogInterface.cancel();
    }
}
