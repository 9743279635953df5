/*
 * Settings entry that starts a purchase of the item named by its XML attributes. It hides itself
 * while the BillingController has no providers. On each view creation or bind it enables itself
 * only when providers exist and no provider reports the item purchased, and chooses a summary from
 * the purchased or default text. A tap buys through the single supported provider directly.
 * Otherwise it stores the activity and item id on the controller and opens BillingSelectActivity
 * for result with request code 7100.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.ui.preference.PreferenceHider;

import java.util.Iterator;

public class PaymentPreference extends PreferenceHider {
    /**
     * Captured once at construction; startPurchase looks the controller up again instead of using
     * this field.
     */
    private BillingController controller;
    protected String defaultSummary;
    protected String itemId;
    protected String purchasedSummary;

    public PaymentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.controller = BillingController.getInstance();
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The preference's context must be an Activity, because the cast feeds the
                // purchase flow that needs one.
                return startPurchase((Activity) preference.getContext());
            }
        });
        // The attributes are read without a namespace, so they are written as plain itemId,
        // defaultSummary and purchasedSummary in the preference XML; any that are missing stay
        // null.
        this.itemId = attrs.getAttributeValue(null, "itemId");
        this.defaultSummary = attrs.getAttributeValue(null, "defaultSummary");
        this.purchasedSummary = attrs.getAttributeValue(null, "purchasedSummary");
    }

    private boolean hasProviders() {
        return this.controller != null && !this.controller.isEmpty();
    }

    @Override
    protected final boolean shouldHide() {
        return !hasProviders();
    }

    private void updateSummary() {
        String summary;
        boolean hasProviders = hasProviders();
        boolean purchased = false;
        if (this.controller != null) {
            Iterator<Billing> iterator = this.controller.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isPurchased(this.itemId)) {
                    purchased = true;
                    break;
                }
            }
        }
        // For example, with providers present and the item already bought, the entry is shown but
        // disabled.
        setEnabled(hasProviders && !purchased);
        // The default summary is applied only when there are no providers. With providers and no
        // purchase, or a purchase but no purchasedSummary text, the current summary is left
        // unchanged.
        if (purchased && this.purchasedSummary != null) {
            summary = this.purchasedSummary;
        } else if (hasProviders || this.defaultSummary == null) {
            return;
        } else {
            summary = this.defaultSummary;
        }
        setSummary(summary);
    }

    @Override
    protected View onCreateView(ViewGroup viewGroup) {
        View view = super.onCreateView(viewGroup);
        updateSummary();
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummary();
    }

    protected final boolean startPurchase(Activity activity) {
        BillingController controller = BillingController.getInstance();
        try {
            String itemId = this.itemId;
            Iterator<Billing> iterator = controller.iterator();
            // Purchase directly only when exactly one provider is supported
            Billing selected = null;
            while (iterator.hasNext()) {
                Billing billing = iterator.next();
                if (billing.isSupported()) {
                    // A second supported provider clears the choice. Two supported providers leave
                    // selected null, as do zero, and both cases fall through to the selection
                    // screen.
                    if (selected != null) {
                        selected = null;
                        break;
                    }
                    selected = billing;
                }
            }
            if (selected != null) {
                // The provider's own return value becomes the click handler's result.
                return selected.purchase(activity, itemId);
            }
            // These are stored before launching so the controller can tie the selection screen's
            // result back to this activity and item.
            controller.activity = activity;
            controller.pendingItemId = itemId;
            activity.startActivityForResult(BillingSelectActivity.createIntent(activity, itemId), 7100);
            return true;
        } catch (Exception e) {
            // Any exception while choosing or starting is logged and shown as a toast, and false
            // is returned to the click listener.
            Log.e("PaymentPreference", "Failed to start purchase", e);
            Toast.makeText(getContext(), "Error when starting purchase", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
