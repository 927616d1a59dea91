package com.pelrovik.replaybutton;

import android.view.View;

class RecordModeToggleListener implements View.OnClickListener {
    final ContextMenuActivity activity;

    RecordModeToggleListener(ContextMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The fields are read before the mode flips, so the refresh starts from the current input.
        activity.readFields();
        activity.recordMode = !activity.recordMode;
        activity.refreshViews();
    }
}
