/*
 * Handles the result of the billing inventory query. When iabHelper is still set and the query
 * succeeded, it records whether a "premium" purchase exists, both in MainActivity's paid flag and
 * in the "paid" preference. It then enables the upgrade preference only while the user has not
 * paid.
 */
package com.pelrovik.replaybutton;

import android.preference.Preference;

import com.pelrovik.replaybutton.helper.BillingHelper;
import com.pelrovik.replaybutton.helper.BillingResult;
import com.pelrovik.replaybutton.helper.Inventory;
import com.pelrovik.replaybutton.helper.Purchase;

class PremiumQueryListener implements BillingHelper.QueryListener {
	final MainActivity main;

	PremiumQueryListener(MainActivity mainActivity) {
		main = mainActivity;
	}

	@Override public void onQueryResult(BillingResult result, final Inventory inv) {
		
		// Results that arrive after iabHelper has been cleared are ignored.
		if (main.iabHelper == null) {
			return;
		}

		// On failure the previous paid flag and the stored preference stay as they were.
		if (result.isFailure()) {
			return;
		}
		
		final Purchase premiumPurchase = inv.getPurchase("premium");
		main.paid = (premiumPurchase != null);

		main.editor = main.prefs.edit();
		main.editor.putBoolean("paid", main.paid);
		main.editor.apply();

		final Preference upgrade = main.findPreference("pref_upgrade");
		upgrade.setEnabled(!main.paid);
	}

}
