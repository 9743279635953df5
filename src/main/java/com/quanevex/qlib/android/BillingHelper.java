/*
 * Wraps a Google Play billing instance for one purchase flow. The constructor creates the billing
 * object with a listener that reports purchase outcomes to the given PurchaseListener, registers
 * itself for activity results so billing can read the purchase reply, and starts a restore.
 * isPurchased and purchase then query or start flows on that shared billing object, and a null
 * billing counts as nothing purchased and no purchase started.
 */
package com.quanevex.qlib.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;
import com.quanevex.billing.google.v3.GoogleBillingV3;

import java.util.List;

public final class BillingHelper
implements ActivityResultListener {
	protected GameContext context;
	protected Handler handler;
	protected PurchaseListener purchaseListener;
	protected BillingListener billingListener;
	protected Billing billing;

	public interface PurchaseListener {

		public void onResult(boolean success);
	}

	public BillingHelper(GameContext context, PurchaseListener listener) {
		this.context = context;
		this.handler = new Handler();
		this.purchaseListener = listener;
		this.billingListener = new BillingListener() {
			@Override
			public final void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode code) {
				code.isSuccess();
			}

			@Override
			public final void onInitCompleted(Billing billing, Billing.ResponseCode code, boolean productDetailsLoaded) {}

			@Override
			public final void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode code) {
				// Only purchase outcomes reach the PurchaseListener, as true exactly when the
				// response code reports success.
				purchaseListener.onResult(code.isSuccess());
			}

			@Override
			public final void onRestored(Billing billing, Billing.ResponseCode code, List<Billing.Purchase> purchases) {
				code.isSuccess();
			}
		};
		this.billing = GoogleBillingV3.createBilling(context.activity, billingListener);
		if (context.activity instanceof ResultRegistrar) {
			context.activity.addResultListener(this);
		}
		if (billing != null) {
			billing.restore(false);
		}
	}

	@Override
	public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (billing != null) {
			return billing.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	public final boolean isPurchased(String sku) {
		return billing != null && billing.isPurchased(sku);
	}

	public final boolean purchase(String sku) {
		if (billing == null
				|| context == null
				|| billingListener instanceof Activity) {
			return false;
		}
		try {
			// Any exception from starting the flow is logged and reported as false, the same as a
			// missing billing or context.
			return billing.purchase(context.activity, sku);
		}
		catch (Exception e) {
			Log.e("QBilling", "Failed to start purchase: " + e.toString());
		}
		return false;
	}
}
