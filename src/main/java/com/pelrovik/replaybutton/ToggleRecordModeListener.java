/*
 * Flips the record-mode checkbox and field together. Typed values are read first, so refreshViews,
 * which rewrites every edit box, does not discard them.
 */
package com.pelrovik.replaybutton;

import android.view.View;
import android.widget.CheckBox;

import com.pelrovik.volumekeyclicker.R;

class ToggleRecordModeListener implements View.OnClickListener {
	final ContextMenuActivity menu;

	ToggleRecordModeListener(ContextMenuActivity contextMenuActivity) {
		menu = contextMenuActivity;
	}

	@Override public void onClick(View v) {
		final CheckBox cb = menu.findViewById(R.id.checkBox2);
		cb.setChecked(!cb.isChecked());
		menu.readFields();
		menu.recordMode = !menu.recordMode;  
		menu.refreshViews();	
	}
}
