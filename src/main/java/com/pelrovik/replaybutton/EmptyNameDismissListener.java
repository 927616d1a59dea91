/*
 * Cancels the warning dialog that appears when a rename is confirmed with an empty name, once its
 * OK button is pressed.
 */
package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class EmptyNameDismissListener implements DialogInterface.OnClickListener {
    final RenameConfirmListener owner;

    EmptyNameDismissListener(RenameConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int arg) {
        dialogInterface.cancel();
    }
}
