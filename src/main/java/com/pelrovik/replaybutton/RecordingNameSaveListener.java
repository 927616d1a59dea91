package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrovik.volumekeyclicker.R;

/**
 * Positive-button handler for the new-recording name dialog. It stores the typed name and the
 * current playback values in the first free of 25 preference slots for this app, then reloads the
 * list.
 */
class RecordingNameSaveListener implements DialogInterface.OnClickListener {

    final EditText nameInput;
    final AddRecordingClickListener outer;

    RecordingNameSaveListener(AddRecordingClickListener outer, EditText nameInput) {
        this.outer = outer;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The preferences are fetched here so the slot scan below reads the latest committed
        // values.
        outer.activity.prefs = PreferenceManager.getDefaultSharedPreferences(outer.activity);

        // check to make sure there is a name for this playback
        if (nameInput.getText().toString().length() != 0) {

            // rebuild the prefs key from the app number
            outer.activity.numberBuilder.delete(0, outer.activity.numberBuilder.length());
            // appKey is the app number as decimal text and ends every key written below. For
            // example, appNum 3 gives "rec_name_3" for slot 0.
            outer.activity.numberBuilder.append(outer.activity.appNum);
            outer.activity.appKey = outer.activity.numberBuilder.toString();

            // setup free slot number detection
            int slotToUse = -1; // assume no free slots
            String slotSuffixToUse = ""; // assume first slot
            boolean nameExists;

            // loop through the 25 possible slots to look for one that doesn't yet have a name
            for (int j = 0; j < 25; j++) {

                // get slot suffix
                outer.activity.numberBuilder.delete(0, outer.activity.numberBuilder.length());
                outer.activity.numberBuilder.append(j);
                outer.activity.slotText = outer.activity.numberBuilder.toString();

                // Slot 0 keys have no number, and later slots add "-j". For example, slot 4 of app
                // 3 is "rec_name-4_3".
                if (j == 0) {
                    slotSuffixToUse = "";
                } else {
                    slotSuffixToUse = "-" + outer.activity.slotText;
                }

                // grab the item we are looking at from SP and get its length
                nameExists = outer.activity.prefs.getString("rec_name" + slotSuffixToUse + "_" + outer.activity.appKey, "").length() != 0;

                // A slot is free when its name is missing or empty. The first free slot wins, so
                // gaps left earlier are refilled before higher slots.
                if (!nameExists) {
                    slotToUse = j;
                    break; // stop the loop once the first open slot is noted
                }

            }

            // debug slot detection
            if (ManageRecordingsActivity.LOG) {
                Log.d("MotionScroll", "free slot = " + slotToUse);
            }

            // Every slot got a name while the dialog was open: nothing is overwritten.
            if (slotToUse == -1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(outer.activity);
                alert.setTitle(R.string.add_popup_title);
                alert.setCancelable(true);
                alert.setMessage(R.string.slots_full_popup_text);
                alert.setPositiveButton(R.string.popup_ok, new SlotsFullDismissListener(outer));
                alert.create().show();
                return;
            }

            // The new slot starts with zero recorded clicks and the activity's current length,
            // rate and duration. cur_slot_ is pointed at it and has_recorded_ is cleared.
            outer.activity.editor = outer.activity.prefs.edit();
            outer.activity.editor.putString("rec_name" + slotSuffixToUse + "_" + outer.activity.appKey, nameInput.getText().toString());
            outer.activity.editor.putInt("clicks_recorded" + slotSuffixToUse + "_" + outer.activity.appKey, 0);
            outer.activity.editor.putInt("playback_len" + slotSuffixToUse + "_" + outer.activity.appKey, outer.activity.playbackLength);
            outer.activity.editor.putInt("playback_rate" + slotSuffixToUse + "_" + outer.activity.appKey, outer.activity.playbackRate);
            outer.activity.editor.putInt("playback_duration" + slotSuffixToUse + "_" + outer.activity.appKey, outer.activity.playbackDuration);
            outer.activity.curSlot = slotToUse;
            outer.activity.editor.putInt("cur_slot_" + outer.activity.appKey, outer.activity.curSlot);
            outer.activity.editor.putBoolean("has_recorded_" + outer.activity.appKey, false);
            // commit() writes synchronously, so the values are stored before the broadcast below
            // asks the service to reload them.
            outer.activity.editor.commit();

            // Tells the service to reload the settings for this app number.
            Intent refreshAppSettingIntent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
            refreshAppSettingIntent.putExtra("command", "refresh_app_setting");
            refreshAppSettingIntent.putExtra("app_num", outer.activity.appNum);
            outer.activity.sendBroadcast(refreshAppSettingIntent);
            if (ManageRecordingsActivity.LOG){
                Log.d("MotionScroll", "refresh_app_setting command sent");
            }

            // reload the recordings in the list
            outer.activity.adapter.clear();
            // The list is rebuilt from storage, so the new entry shows up in the order
            // loadRecordings returns.
            outer.activity.recordings = outer.activity.loadRecordings(outer.activity.appNum);
            outer.activity.adapter.addAll(outer.activity.recordings);
            outer.activity.adapter.notifyDataSetChanged();
            ListView listView = outer.activity.findViewById(R.id.list);
            // Keeps the previously selected row in view after the reload.
            listView.setSelection(outer.activity.selectedPosition);
        } else {
            // An empty name saves nothing and only an error popup is shown.
            AlertDialog.Builder alert = new AlertDialog.Builder(outer.activity);
            alert.setTitle(R.string.add_popup_title);
            alert.setCancelable(true);
            alert.setMessage(R.string.name_empty_popup_text);
            alert.setPositiveButton(R.string.popup_ok, new DismissErrorDialogListener(this));
            alert.create().show();
        }
    }
}
