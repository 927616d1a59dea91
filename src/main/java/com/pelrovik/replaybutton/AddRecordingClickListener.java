package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.pelrovik.volumekeyclicker.R;

/**
 * Handles the add button. It shows the upgrade popup when not paid, the slots-full popup at 25
 * recordings, and otherwise the name dialog.
 */
class AddRecordingClickListener implements View.OnClickListener {

    final ManageRecordingsActivity activity;

    AddRecordingClickListener(ManageRecordingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        AlertDialog.Builder alert;
        if (activity.paid) {

            // all 25 recording slots are in use
            if (!(activity.recordings.size() < 25)) {
                alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.add_popup_title);
                alert.setCancelable(true);
                alert.setMessage(R.string.slots_full_popup_text);
                alert.setPositiveButton(R.string.popup_ok, new SlotsFullDismissListener(this));
            } else {

                alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.add_popup_title);
                final EditText input = new EditText(activity);
                // The input takes plain text; an empty entry is rejected when OK is pressed.
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);
                alert.setCancelable(true);
                alert.setMessage(R.string.new_name_popup_text);
                alert.setPositiveButton(R.string.popup_ok, new RecordingNameSaveListener(this, input));
                alert.setNegativeButton(R.string.popup_cancel, new NameCancelListener(this));
            }
        } else {
            alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.upgrade_popup_title);
            alert.setCancelable(true);
            alert.setMessage(R.string.upgrade_popup_text3);
            alert.setPositiveButton(R.string.upgrade_popup_ok, new UpgradeDismissListener(this));
        }

        // Every branch leaves exactly one builder, which is shown here.
        alert.create().show();
    }
}
