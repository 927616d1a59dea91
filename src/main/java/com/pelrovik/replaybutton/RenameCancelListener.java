/*
 * Closes the rename dialog when its cancel button is pressed, so no name is written.
 */
package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnClickListener {
    final RenameClickListener owner;

    RenameCancelListener(RenameClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int arg) {
        dialogInterface.cancel();

    }
}
