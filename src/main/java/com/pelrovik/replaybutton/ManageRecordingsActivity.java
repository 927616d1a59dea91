package com.pelrovik.replaybutton;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrovik.volumekeyclicker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the named recordings of one app. A tap on a row makes it the current recording; the
 * buttons add, rename and remove recordings.
 */
public class ManageRecordingsActivity extends Activity implements AdapterView.OnItemClickListener {
    static final boolean LOG = false;

    class Recording {
        final int slot;
        final String name;
        final boolean hasClicks;

        Recording(int slot, String name, boolean hasClicks) {
            this.slot = slot;
            this.name = name;
            this.hasClicks = hasClicks;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    List<Recording> recordings;
    ArrayAdapter<Recording> adapter;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    StringBuilder numberBuilder = new StringBuilder(3);
    String appKey;
    String slotText;
    int appNum;
    int curSlot;
    int selectedPosition;
    boolean paid;
    int playbackLength;
    int playbackRate;
    int playbackDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_recordings);
        Intent i = getIntent();
        appNum = i.getIntExtra("app_num", 0);
        curSlot = i.getIntExtra("cur_slot", 0);
        playbackLength = i.getIntExtra("playback_len", 0);
        playbackRate = i.getIntExtra("playback_rate", 0);
        playbackDuration = i.getIntExtra("playback_duration", 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        paid = prefs.getBoolean("paid", false);

        recordings = loadRecordings(appNum);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<>(recordings));
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setItemChecked(selectedPosition, true);

        findViewById(R.id.buttonAdd).setOnClickListener(new AddRecordingClickListener(this));
        findViewById(R.id.buttonRename).setOnClickListener(new RenameClickListener(this));
        findViewById(R.id.buttonRemove).setOnClickListener(new RemoveSlotClickListener(this));
    }

    /**
     * Reads the named recordings of the app from the 25 slots, and finds the current one in them.
     */
    List<Recording> loadRecordings(int appNum) {
        List<Recording> list = new ArrayList<>();
        for (int slot = 0; slot < 25; slot++) {
            String suffix = (slot == 0 ? "" : "-" + slot) + "_" + appNum;
            String name = prefs.getString("rec_name" + suffix, "");
            if (name.length() != 0) {
                if (slot == curSlot) selectedPosition = list.size();
                list.add(new Recording(slot, name, prefs.getInt("clicks_recorded" + suffix, 0) > 0));
            }
        }
        ListView listView = findViewById(R.id.list);
        listView.setItemChecked(selectedPosition, true);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        Recording chosen = recordings.get(position);
        selectedPosition = position;
        curSlot = chosen.slot;
        editor = prefs.edit();
        editor.putInt("cur_slot_" + appNum, curSlot);
        editor.putBoolean("has_recorded_" + appNum, chosen.hasClicks);
        editor.commit();

        Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
        intent.putExtra("command", "refresh_app_setting");
        intent.putExtra("app_num", appNum);
        sendBroadcast(intent);
    }
}
