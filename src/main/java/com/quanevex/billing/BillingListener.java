/*
 * Callbacks that report init, restore, purchase and consume outcomes, each with a ResponseCode;
 * restore also delivers the item list.
 */
package com.quanevex.billing;

import java.util.List;

public interface BillingListener {
	void onInitCompleted(Billing billing, Billing.ResponseCode result, boolean supported);
	void onRestored(Billing billing, Billing.ResponseCode result, List<Billing.Purchase> items);
	void onPurchased(Billing billing, Billing.Purchase item, Billing.ResponseCode result);
	void onConsumed(Billing billing, Billing.Purchase item, Billing.ResponseCode result);
}
