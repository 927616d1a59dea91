package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelrovik.replaybutton.helper.BillingHelper;
import com.pelrovik.volumekeyclicker.R;

import java.util.List;

/**
 * The settings screen. It checks that the service runs, queries the purchase and passes every
 * change of a setting on to the service.
 */
public class MainActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    boolean paid;
    BillingHelper iabHelper;
    boolean serviceReady;
    private final Handler handler = new Handler();

    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            serviceReady = "ready".equals(intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The defaults just written reach a service that already runs
        sendCommand("refresh_values");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        paid = prefs.getBoolean("paid", false);
        findPreference("pref_upgrade").setOnPreferenceClickListener(this);

        // The chosen apps are picked from the installed apps that have a launcher entry
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        CharSequence[] names = new CharSequence[apps.size()];
        CharSequence[] packages = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).loadLabel(pm);
            packages[i] = apps.get(i).activityInfo.packageName;
        }
        MultiSelectListPreference whitelist = (MultiSelectListPreference) findPreference("whitelist_vertical");
        whitelist.setEntries(names);
        whitelist.setEntryValues(packages);

        iabHelper = new BillingHelper();
        iabHelper.queryInventory(new PremiumQueryListener(this));

        IntentFilter filter = new IntentFilter("com.pelrovik.replaybutton.ACT_LISTENER_SERVICE");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(reportReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reportReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        sendCommand("report");
        handler.postDelayed(this::offerAccessibilitySettings, 1000L);

        if (getIntent().getBooleanExtra("popup", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.upgrade_popup_title)
                    .setMessage(R.string.upgrade_popup_text3)
                    .setPositiveButton(R.string.upgrade_popup_ok, new MainDismissListener(this))
                    .show();
        }
    }

    private void offerAccessibilitySettings() {
        if (!serviceReady && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.service_popup_title)
                    .setMessage(R.string.service_popup_text)
                    .setPositiveButton(R.string.service_popup_open, new OpenAccessibilitySettingsListener(this))
                    .setNegativeButton(R.string.popup_cancel, new MainCancelListener(this))
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(reportReceiver);
        iabHelper = null;
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        iabHelper.launchPurchaseFlow("premium", new PremiumQueryListener(this));
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("whitelist_vertical".equals(key)) {
            sendCommand("refresh_lists");
        } else if (key != null && key.startsWith("pref_")) {
            sendCommand("refresh_values");
            switch (key) {
                case "pref_size":
                case "pref_ratio":
                case "pref_recorder_size":
                case "pref_opac":
                case "pref_mono":
                    sendCommand("refresh_graphics");
                    break;
                case "pref_symbols":
                    sendCommand("show_overlay");
                    break;
            }
        }
    }

    private void sendCommand(String command) {
        Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
        intent.putExtra("command", command);
        sendBroadcast(intent);
    }
}
