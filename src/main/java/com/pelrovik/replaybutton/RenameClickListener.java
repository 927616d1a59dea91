/*
 * Opens the rename dialog when the bound view is clicked. The dialog holds a plain text field with
 * OK and cancel buttons, and their listeners either store the typed name or close the dialog.
 */
package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.pelrovik.volumekeyclicker.R;

class RenameClickListener implements View.OnClickListener {
    final ManageRecordingsActivity activity;

    RenameClickListener(ManageRecordingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.rename_popup_title);

        final EditText input = new EditText(activity);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setCancelable(true);
        builder.setMessage(R.string.rename_popup_text);
        // The confirm listener keeps a reference to this EditText so that it can read the typed
        // name after OK is pressed.
        builder.setPositiveButton(R.string.popup_ok, new RenameConfirmListener(this, input));

        builder.setNegativeButton(R.string.popup_cancel, new RenameCancelListener(this));


        builder.create().show();

    }
}
