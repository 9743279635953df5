/*
 * Receives the asynchronous IabHelper callbacks for setup, inventory query, purchase and
 * consumption, turns each IabResult into a Billing.ResponseCode and passes it to one
 * BillingListener. All four callbacks return silently once helper is null, which is how teardown
 * stops late results. The billing argument is always passed as null, so the listener gets outcomes
 * only. A successful inventory query also replaces the owned SKU list before reporting.
 */
package com.quanevex.billing.google.v3;

import android.content.Context;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceV3 implements
			IabHelper.OnIabSetupFinishedListener,
			IabHelper.QueryInventoryFinishedListener,
			IabHelper.OnIabPurchaseFinishedListener,
			IabHelper.OnConsumeFinishedListener {
	
	private List<String> ownedSkus = new ArrayList<String>();
	private BillingListener listener;
	
	IabHelper helper;
	Context context;
	
	/**
	 * Static, so each new instance overwrites the key that every other instance sees; doInitialize
	 * reads it to build the IabHelper.
	 */
	static String publicKey;
	
	public BillingServiceV3(Context context, String publicKey, BillingListener listener) {
		this.context = context;
		BillingServiceV3.publicKey = publicKey;
		this.listener = listener;
	}
	
	/**
	 * Any other failing code, such as 3 from the setup path, collapses to RESULT_ERROR.
	 */
	private static Billing.ResponseCode toResponseCode(IabResult result) {
		if (result.isSuccess()) {
			return Billing.ResponseCode.RESULT_OK;
		}
		
		// 1: canceled by the user
		if (result.response == 1) {
			return Billing.ResponseCode.RESULT_USER_CANCELED;
		}
		
		// 7: item already owned
		if (result.response == 7) {
			return Billing.ResponseCode.RESULT_ALREADY_OWNED;
		}
		
		return Billing.ResponseCode.RESULT_ERROR;
	}
	
	public final boolean isBillingSupported() {
		if (helper == null) {
			Log.e("BillingServiceV3", "Cannot check billing support: no helper initialized");
			return false;
		}
		
		return helper.isBillingSupported();
	}
	
	/**
	 * Each Purchase is added as a Billing.Purchase, which this add call relies on being a
	 * supertype.
	 */
	private static List<Billing.Purchase> toBillingPurchases(List<Purchase> purchases) {
		List<Billing.Purchase> result = new ArrayList<Billing.Purchase>();
		
		for (Purchase p : purchases) {
			result.add(p);
		}
		
		return result;
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (helper == null) {
			return;
		}
		
		// On failure the supported flag is always false; on success it comes from the helper.
		if (!result.isSuccess()) {
			Log.e("BillingServiceV3", "Iab setup error: " + result.message);
			listener.onInitCompleted(null, toResponseCode(result), false);
		}
		else {
			listener.onInitCompleted(null, Billing.ResponseCode.RESULT_OK, this.isBillingSupported());
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (helper == null) {
			return;
		}
		
		if (!result.isSuccess()) {
			listener.onRestored(null, toResponseCode(result), null);
		}
		else {
			// The list is replaced, not merged; on failure it keeps its old contents and the
			// listener gets null items.
			ownedSkus.clear();
			ownedSkus.addAll(new ArrayList<String>(inventory.purchaseMap.keySet()));
			ArrayList<Purchase> purchases = new ArrayList<Purchase>(inventory.purchaseMap.values());
			listener.onRestored(null, Billing.ResponseCode.RESULT_OK, toBillingPurchases(purchases));
		}
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(info);
		
		if (helper == null) {
			return;
		}
		
		if (!result.isSuccess()) {
			Log.w("BillingServiceV3", "Failed to do purchase: " + result);
		}
		
		// The listener is called on failure too, so notifyPurchased sees the code; info may be
		// null when no purchase was made.
		listener.onPurchased(null, info, toResponseCode(result));
	}
	@Override
	public void onConsumeFinished(Purchase info, IabResult result) {
		new StringBuilder("Consumption finished. Purchase: ").append(info).append(", result: ").append(result);
		
		if (helper == null) {
			return;
		}
		
		listener.onConsumed(null, info, toResponseCode(result));
	}
}
