package com.pelrovik.replaybutton;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Positive-button handler of the remove dialog. RemoveSlotClickListener attaches it only when
 * there are at least two recordings.
 */
class RemoveSlotConfirmListener implements DialogInterface.OnClickListener {
	//This listener is called when the 'positive' button is pressed on 
	//the dialog that is shown when there is more than one 'slot', allowing a 
	//user to delete a recording.
	final RemoveSlotClickListener parent;
	RemoveSlotConfirmListener(RemoveSlotClickListener rscl) {
		parent = rscl;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//blank the current slot, select a neighbouring slot and update the current slot settings
			parent.activity.prefs = PreferenceManager.getDefaultSharedPreferences(parent.activity);
			//build the key parts for this app and slot
			parent.activity.numberBuilder.delete(0, parent.activity.numberBuilder.length());
			parent.activity.numberBuilder.append(parent.activity.appNum);
			parent.activity.appKey = parent.activity.numberBuilder.toString();
			
			parent.activity.numberBuilder.delete(0, parent.activity.numberBuilder.length());
			parent.activity.numberBuilder.append(parent.activity.curSlot);
			parent.activity.slotText = parent.activity.numberBuilder.toString();

			String slotKey;
			// Slot 0 has no suffix: appNum 3 gives "rec_name_3" for slot 0 and "rec_name-2_3" for
			// slot 2.
			if (parent.activity.curSlot == 0) {
				slotKey = "";
			} else {
				slotKey = "-" + parent.activity.slotText;
			}

			//blank the recording in prefs
			parent.activity.editor = parent.activity.prefs.edit();
			parent.activity.editor.putString("rec_name" + slotKey + "_" + parent.activity.appKey, "");
			parent.activity.editor.putInt("clicks_recorded" + slotKey + "_" + parent.activity.appKey, 0);

			//make the next slot in the list current, or the one before it if this was the last
			ManageRecordingsActivity.Recording neighbourRecording;
			// This needs two or more recordings. With three, selecting index 0 or index 2 both
			// move to index 1.
			if (parent.activity.selectedPosition < parent.activity.recordings.size() - 1) {
				neighbourRecording = parent.activity.recordings.get(parent.activity.selectedPosition + 1);
			} else {
				neighbourRecording = parent.activity.recordings.get(parent.activity.selectedPosition - 1);
			}

			parent.activity.curSlot = neighbourRecording.slot;
			parent.activity.editor.putInt("cur_slot_" + parent.activity.appKey, parent.activity.curSlot);
			parent.activity.editor.putBoolean("has_recorded_" + parent.activity.appKey, neighbourRecording.hasClicks);
			// commit() writes synchronously, so the blanked slot and the new cur_slot are stored
			// before the broadcast asks for a refresh.
			parent.activity.editor.commit();

			//Broadcast a command to refresh the app settings.
			Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_app_setting");
			intent.putExtra("app_num", parent.activity.appNum);
			parent.activity.sendBroadcast(intent);
			if (parent.activity.LOG) Log.d("MotionScroll", "refresh_app_setting command sent");

			//reload all recordings in this app and re-draw
			parent.activity.adapter.clear();
			parent.activity.recordings = parent.activity.loadRecordings(parent.activity.appNum);			
			parent.activity.adapter.addAll(parent.activity.recordings);
			parent.activity.adapter.notifyDataSetChanged();
	}
}
