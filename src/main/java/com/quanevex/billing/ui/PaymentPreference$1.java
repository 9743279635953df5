package com.quanevex.billing.ui;

import android.app.Activity;
import android.preference.Preference;

/**
 * Click listener that hands preference clicks to startPurchase.
 */
class PaymentPreference$1 implements Preference.OnPreferenceClickListener {
    PaymentPreference target;

    PaymentPreference$1(PaymentPreference paymentPreference) {
        this.target = paymentPreference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The preference's context must be an Activity, or this cast throws.
        return this.target.startPurchase((Activity) preference.getContext());
    }
}
