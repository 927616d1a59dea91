/*
 * Robolectric tests of ManageRecordingsActivity, the list of recording slots for one app. Each
 * test reaches it the way a user would: the service is connected with record mode on, the panel's
 * second quarter is tapped, and the started intent builds the activity. click presses a button and
 * returns the newest dialog, answer fills the name field if a name is given and then presses a
 * dialog button, and names flattens the list into one string to compare at once.
 */
package com.pelrovik.replaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pelrovik.volumekeyclicker.R;

@RunWith(RobolectricTestRunner.class)
public class ManageRecordingsTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The manager as the panel's second quarter opens it in record mode. */
    private static ManageRecordingsActivity openFromPanel(AccService service) {
        Host.tapPanel(service, 1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checking the target first means a tap that opened something else fails here rather than
        // later.
        assertEquals(ManageRecordingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ManageRecordingsActivity.class, intent).setup().get();
    }

    private static AlertDialog click(ManageRecordingsActivity manager, int button) {
        manager.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, String name, int which) {
        // A null name leaves the dialog's view untouched, for confirmations without a text field;
        // otherwise the view must be an EditText.
        if (name != null) ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(ManageRecordingsActivity manager) {
        StringBuilder names = new StringBuilder();
        // Each entry is its name followed by its slot number, so "A0C1" means A in slot 0 and C in
        // slot 1.
        for (ManageRecordingsActivity.Recording r : manager.recordings) names.append(r.name).append(r.slot);
        return names.toString();
    }

    @Test
    public void addRenameChooseAndRemoveRecordings() {
        // paid is committed before anything opens, since unpaid the add button shows the upgrade
        // popup instead.
        prefs().edit().putBoolean("paid", true).commit();
        AccService service = Host.inApp("record_mode_0", true, "playback_len_0", 3);
        ManageRecordingsActivity manager = openFromPanel(service);
        // The manager is expected to know the app's saved playback length of 3.
        assertEquals(3, manager.playbackLength);
        answer(click(manager, R.id.buttonAdd), "A", AlertDialog.BUTTON_POSITIVE);
        answer(click(manager, R.id.buttonAdd), "B", AlertDialog.BUTTON_POSITIVE);
        // Two adds fill slots 0 and 1 in order.
        assertEquals("A0B1", names(manager));
        // The newest slot becomes the current one.
        assertEquals(1, prefs().getInt("cur_slot_0", -1));
        // Slot keys other than 0 carry a -N suffix, and the new slot is expected to get the
        // current playback length, 3.
        assertEquals(3, prefs().getInt("playback_len-1_0", 0));

        // selectedPosition is set directly to aim the rename at the second row.
        manager.selectedPosition = 1;
        answer(click(manager, R.id.buttonRename), "C", AlertDialog.BUTTON_POSITIVE);
        assertEquals("A0C1", names(manager));

        ListView list = manager.findViewById(R.id.list);
        // Clicking row 0 makes slot 0 current.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs().getInt("cur_slot_0", -1));

        // Removing the selected slot 0 leaves C in slot 1 and moves the current slot there.
        answer(click(manager, R.id.buttonRemove), null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("C1", names(manager));
        assertEquals(1, prefs().getInt("cur_slot_0", -1));
        // The defaults of true and "x" make these checks pass only if slot 0's keys were written
        // as cleared: not recorded and an empty name.
        assertFalse(prefs().getBoolean("has_recorded_0", true));
        assertEquals("", prefs().getString("rec_name_0", "x"));

        // the last recording stays
        AlertDialog last = click(manager, R.id.buttonRemove);
        // With one slot left, remove shows a notice instead of a confirmation, and answering it
        // changes nothing.
        assertEquals(manager.getString(R.string.last_slot_popup_text), shadowOf(last).getMessage().toString());
        answer(last, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("C1", names(manager));

        // the service uses the chosen slot once the app is in front again
        Host.showApp(service, RuntimeEnvironment.getApplication().getPackageName());
        Host.showApp(service, Host.APP);
        assertEquals(1, service.currentSlot);
    }

    @Test
    public void unpaidAddShowsTheUpgradePopup() {
        AccService service = Host.inApp("record_mode_0", true);
        ManageRecordingsActivity manager = openFromPanel(service);
        AlertDialog dialog = click(manager, R.id.buttonAdd);
        // The first dialog from add is the upgrade popup rather than the name dialog, so no
        // recording is created.
        assertEquals(manager.getString(R.string.upgrade_popup_text3), shadowOf(dialog).getMessage().toString());
        assertTrue(manager.recordings.isEmpty());
    }

    @Test
    public void emptyNamesShowTheirNotice() {
        // A saved name for slot 0 gives the list one entry that rename can act on.
        prefs().edit().putBoolean("paid", true).putString("rec_name_0", "A").commit();
        AccService service = Host.inApp("record_mode_0", true);
        ManageRecordingsActivity manager = openFromPanel(service);
        // An empty name from add and from rename gives the same notice, and the list keeps only A
        // in slot 0.
        answer(click(manager, R.id.buttonAdd), "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(manager.getString(R.string.name_empty_popup_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(click(manager, R.id.buttonRename), "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(manager.getString(R.string.name_empty_popup_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("A0", names(manager));
    }

    @Test
    public void slotsFullAfter25() {
        SharedPreferences.Editor editor = prefs().edit().putBoolean("paid", true);
        // All 25 slots get names: slot 0 as rec_name_0 and slot N as rec_name-N_0, so the last is
        // rec_name-24_0.
        for (int slot = 0; slot < 25; slot++) editor.putString("rec_name" + (slot == 0 ? "" : "-" + slot) + "_0", "R" + slot);
        editor.commit();
        AccService service = Host.inApp("record_mode_0", true);
        ManageRecordingsActivity manager = openFromPanel(service);
        // With every slot named, add shows the full notice at once.
        assertEquals(manager.getString(R.string.slots_full_popup_text),
                shadowOf(click(manager, R.id.buttonAdd)).getMessage().toString());
        // the last slot gets its name while the name dialog is open
        prefs().edit().putString("rec_name-24_0", "").putInt("cur_slot_0", 3).commit();
        // The list was loaded before the change, so it is reread for app 0 by hand.
        manager.recordings = manager.loadRecordings(0);
        AlertDialog nameDialog = click(manager, R.id.buttonAdd);
        // Slot 24 is taken again after the dialog opened, so confirming must check the saved names
        // once more.
        prefs().edit().putString("rec_name-24_0", "R24").commit();
        answer(nameDialog, "New", AlertDialog.BUTTON_POSITIVE);
        assertEquals(manager.getString(R.string.slots_full_popup_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The taken slot keeps its name R24 and the current slot stays 3, so the failed add wrote
        // nothing.
        assertEquals("R24", prefs().getString("rec_name-24_0", ""));
        assertEquals(3, prefs().getInt("cur_slot_0", -1));
    }
}
