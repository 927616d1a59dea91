package com.pelrovik.replaybutton;

import android.content.DialogInterface;

/**
 * OK on the empty-name notice of a new recording only closes it; nothing is saved.
 */
class DismissErrorDialogListener implements DialogInterface.OnClickListener {
    final RecordingNameSaveListener owner;

    DismissErrorDialogListener(RecordingNameSaveListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
