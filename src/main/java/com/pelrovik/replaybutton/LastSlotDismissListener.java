package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class LastSlotDismissListener implements DialogInterface.OnClickListener {
	//handles when user presses the 'OK' button on the last remaining slot dialog,
	//this just cancels the dialog and no more action
    final RemoveSlotClickListener parent;
    LastSlotDismissListener(RemoveSlotClickListener rscl) {
        parent = rscl;
    }
    /**
     * Uses cancel() rather than dismiss(), so any cancel listener on the dialog also runs; nothing
     * else changes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
		//User pressed OK on the last slot popup window
        dialog.cancel();
    }
}
