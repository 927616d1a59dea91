/*
 * Closes the given settings form activity when the attached view is clicked, discarding unsaved
 * edits.
 */
package com.pelrovik.replaybutton;

import android.view.View;

class CancelButtonListener implements View.OnClickListener {
	final ContextMenuActivity menu;

	CancelButtonListener(ContextMenuActivity contextMenuActivity) {
		menu = contextMenuActivity;
	}

	@Override public void onClick(View arg0) {
		menu.finish();
	}

}
