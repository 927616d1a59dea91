package com.pelrovik.replaybutton;

/**
 * A listener that opens a dialog and hands itself to the dialog's buttons.
 */
interface DialogOwner {
}
