package com.pelrovik.replaybutton;

import android.content.DialogInterface;

/**
 * Negative-button handler for the name dialog.
 */
class CancelDialogListener2 implements DialogInterface.OnClickListener {
    final AddRecordingClickListener outer;

    CancelDialogListener2(AddRecordingClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // cancel() also runs any cancel listener set on the dialog.
        dialogInterface.cancel();
    }
}
