/*
 * Lets a tap on the brightness label flip the brightness checkbox. The brightScreen field is
 * updated from the checkbox only when Save is pressed.
 */
package com.pelrovik.replaybutton;

import android.view.View;
import android.widget.CheckBox;

import com.pelrovik.volumekeyclicker.R;

class ToggleBrightListener implements View.OnClickListener {
	final ContextMenuActivity menu;

	ToggleBrightListener(ContextMenuActivity contextMenuActivity) {
		menu = contextMenuActivity;
	}

	@Override public void onClick(View v) {
		final CheckBox cb = menu.findViewById(R.id.checkBox1);
		cb.setChecked(!cb.isChecked());
	}
}
