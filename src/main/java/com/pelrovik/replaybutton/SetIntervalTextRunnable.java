package com.pelrovik.replaybutton;

/**
 * Sets the interval field from menu.valueText as it stands at run time.
 */
class SetIntervalTextRunnable implements Runnable {
	final ContextMenuActivity menu;

	SetIntervalTextRunnable(ContextMenuActivity contextMenuActivity) {
		menu = contextMenuActivity;
	}

	@Override public void run() {
		menu.intervalEdit.setText(menu.valueText);
	}																									
}
