package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	//handles when user presses the 'negative' button on popup to decide whether to 
	//delete a recording, this just dismisses the popup and no more action
    final RemoveSlotClickListener parent;
    DismissDialogListener(RemoveSlotClickListener rscl) {
        parent = rscl;
    }
    /**
     * Only closes the popup; no prefs change and the recording is kept. Unlike cancel(), dismiss()
     * does not fire a cancel listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
		//User pressed cancel on delete current slot popup window
        dialog.dismiss();
    }
}
