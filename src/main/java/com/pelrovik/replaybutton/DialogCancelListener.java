package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final DialogOwner owner;

    DialogCancelListener(DialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Any button cancels the dialog. whichButton is not examined.
        dialog.cancel();
    }
}
