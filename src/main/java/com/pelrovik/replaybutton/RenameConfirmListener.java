/*
 * Handles OK in the rename dialog. An empty name opens a warning dialog instead. Otherwise the
 * name is written to the default shared preferences under a key built from the activity's current
 * app number and slot. A broadcast then asks the listener service to refresh that app's settings,
 * and the recordings list is reloaded with its selection restored.
 */
package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrovik.volumekeyclicker.R;

class RenameConfirmListener implements DialogInterface.OnClickListener {
    final RenameClickListener owner;
    final EditText nameInput;

    RenameConfirmListener(RenameClickListener owner, EditText nameInput) {
        this.owner = owner;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int arg) {
        owner.activity.prefs = PreferenceManager.getDefaultSharedPreferences(owner.activity);

        // Only a zero-length string counts as empty, so a name made of spaces is saved as typed.
        if (nameInput.getText().toString().length() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            builder.setTitle(R.string.rename_popup_title);
            builder.setCancelable(true);
            builder.setMessage(R.string.name_empty_popup_text);
            builder.setPositiveButton(R.string.popup_ok, new EmptyNameDismissListener(this));
            builder.create().show();

        } else {

            owner.activity.prefs = PreferenceManager.getDefaultSharedPreferences(owner.activity);

            // numberBuilder is shared, so it is emptied before each append and appKey and
            // slotText each hold one number.
            owner.activity.numberBuilder.delete(0, owner.activity.numberBuilder.length());
            owner.activity.numberBuilder.append(owner.activity.appNum);
            owner.activity.appKey = owner.activity.numberBuilder.toString();

            owner.activity.numberBuilder.delete(0, owner.activity.numberBuilder.length());
            owner.activity.numberBuilder.append(owner.activity.curSlot);
            owner.activity.slotText = owner.activity.numberBuilder.toString();

            // Slot 0 gets no suffix, so for app 3 the key is rec_name_3, while slot 2 gives
            // rec_name-2_3.
            String slotSuffix = owner.activity.curSlot == 0 ? "" : "-" + owner.activity.slotText;

            owner.activity.editor = owner.activity.prefs.edit();

            owner.activity.editor.putString("rec_name" + slotSuffix + "_" + owner.activity.appKey, nameInput.getText().toString());
            // commit writes synchronously, so the name is stored before the service is told to
            // refresh.
            owner.activity.editor.commit();

            Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_app_setting");
            intent.putExtra("app_num", owner.activity.appNum);
            owner.activity.sendBroadcast(intent);
            if (ManageRecordingsActivity.LOG) Log.d("MotionScroll", "refresh_app_setting command sent");

            // The adapter is cleared and refilled from loadRecordings for the same app number. The
            // list is then scrolled back to the previously selected position.
            owner.activity.adapter.clear();
            owner.activity.recordings = owner.activity.loadRecordings(owner.activity.appNum);
            owner.activity.adapter.addAll(owner.activity.recordings);
            owner.activity.adapter.notifyDataSetChanged();
            ((ListView) owner.activity.findViewById(R.id.list)).setSelection(owner.activity.selectedPosition);

        }


    }
}
