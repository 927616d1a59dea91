/*
 * Robolectric tests of the settings screen and the help screens it opens. They check that a
 * changed preference reaches a running service, that the accessibility settings are offered only
 * when the service is not connected, and how the billing stub's ownership sets the paid flag and
 * the upgrade entry. start builds the activity through setup and drains the looper, so work posted
 * during start-up has run before any assertion.
 */
package com.pelrovik.replaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import billing.StoreBillingService;
import com.pelrovik.volumekeyclicker.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void changedSettingReachesTheService() {
        AccService service = Host.connectService();
        MainActivity main = start(new Intent());
        // Before any change the panel is 40 pixels wide, an eighth of the 320-pixel screen;
        // pref_size "8" is expected to make it a fifth, 64.
        assertEquals(40, service.panelWidth);
        ((ListPreference) main.findPreference("pref_size")).setValue("8");
        // Draining the looper lets the change be passed on to the service and applied before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320 / 5, service.panelWidth);
        // Both sides reduce to 57 only when the icon is 64 pixels wide, the same as the new panel
        // width.
        assertEquals(320 / 5 * 9 / 10, service.panelIcon.getWidth() * 9 / 10);
    }

    @Test
    public void withoutTheServiceItOffersTheAccessibilitySettings() {
        MainActivity main = start(new Intent());
        // A second of simulated time passes first, so a dialog shown after a delay has appeared.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog's positive button is expected to open the system's accessibility settings
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void withTheServiceNoDialogShows() {
        // With the service connected before the screen starts, no dialog appears even after a
        // second.
        Host.connectService();
        start(new Intent());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeLeavesTheAppUnpaid() {
        MainActivity main = start(new Intent());
        Preference upgrade = main.findPreference("pref_upgrade");
        assertTrue(upgrade.isEnabled());
        // The click goes straight to onPreferenceClick with nothing owned in the billing stub.
        main.onPreferenceClick(upgrade);
        // Reading with a default of true means paid must have been written as false.
        assertFalse(prefs().getBoolean("paid", true));
        assertTrue(upgrade.isEnabled());
    }

    @Test
    public void ownedPremiumIsPaidAndDisablesUpgrade() {
        // Ownership is set on the static billing stub before start and cleared in finally, so even
        // a failed assertion leaves premium unowned for whatever runs next.
        StoreBillingService.setOwned("premium", true);
        try {
            MainActivity main = start(new Intent());
            // Reading with a default of false means paid must have been written as true during
            // start-up.
            assertTrue(prefs().getBoolean("paid", false));
            assertFalse(main.findPreference("pref_upgrade").isEnabled());
        } finally {
            StoreBillingService.setOwned("premium", false);
        }
    }

    @Test
    public void popupExtraShowsTheUpgradePopup() {
        // The popup extra makes the screen show the upgrade text at once, and its positive button
        // only closes the dialog.
        start(new Intent().putExtra("popup", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_popup_text3),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chosenAppShowsThePanelThatTheScreensDefaultsWork() {
        // the service runs before the screen first opens and writes its defaults
        AccService service = Host.connectService();
        MainActivity main = start(new Intent());
        ((MultiSelectListPreference) main.findPreference("whitelist_vertical"))
                .setValues(Collections.singleton("com.example.game"));
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the app through the preference itself, as a user would, is expected to show the
        // panel, and a tap on its top quarter activates it.
        Host.showApp(service, "com.example.game");
        assertNotNull(service.panelView);
        Host.tapPanel(service, 0);
        assertTrue(service.activated);
        assertEquals(android.view.View.GONE, service.click1Layout.getVisibility());
    }

    @Test
    public void helpScreensOpenWithTheirText() {
        MainActivity main = start(new Intent());
        // The first two help entries carry a mode extra equal to their index, and InfoActivity
        // shows that mode's title and text.
        String[] titles = {"Quick Guide", "Whitelisting the app"};
        int[] texts = {R.string.info, R.string.info2};
        for (int mode = 0; mode < 2; mode++) {
            Intent intent = findByTitle(main, titles[mode]).getIntent();
            assertEquals(mode, intent.getIntExtra("mode", -1));
            InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
            assertEquals(titles[mode], info.getActionBar().getTitle());
            assertEquals(main.getString(texts[mode]), ((TextView) info.findViewById(R.id.textMain)).getText().toString());
        }
        // The third entry opens InstructionsActivity instead; building it through setup only
        // checks that it starts without throwing.
        Intent intent = findByTitle(main, "Instructions").getIntent();
        assertEquals(InstructionsActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(InstructionsActivity.class, intent).setup();
    }

    private static Preference findByTitle(MainActivity main, String title) {
        android.preference.PreferenceScreen screen = main.getPreferenceScreen();
        // Help entries are looked up in the screen's last preference group by exact title, and a
        // missing title fails with an AssertionError naming it.
        android.preference.PreferenceGroup help = (android.preference.PreferenceGroup) screen.getPreference(screen.getPreferenceCount() - 1);
        for (int i = 0; i < help.getPreferenceCount(); i++) {
            if (title.contentEquals(help.getPreference(i).getTitle())) return help.getPreference(i);
        }
        throw new AssertionError(title);
    }
}
