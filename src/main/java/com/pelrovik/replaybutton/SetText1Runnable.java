package com.pelrovik.replaybutton;

/**
 * Sets the interval field from menu.string as it stands at run time.
 */
class SetText1Runnable implements Runnable {
	final ContextMenuActivity menu;

	SetText1Runnable(ContextMenuActivity contextMenuActivity) {
		menu = contextMenuActivity;
	}

	@Override public void run() {
		menu.intervalEdit.setText(menu.string);
	}																									
}
