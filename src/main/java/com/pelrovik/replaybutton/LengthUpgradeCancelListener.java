package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class LengthUpgradeCancelListener implements DialogInterface.OnClickListener {
    final DialogOwner owner;

    LengthUpgradeCancelListener(DialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Any button cancels the dialog. whichButton is not examined.
        dialog.cancel();
    }
}
