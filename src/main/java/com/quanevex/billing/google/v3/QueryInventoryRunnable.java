/*
 * Runs off the main thread, so it can call the blocking getPurchases directly; the outcome goes
 * back through the handler. run pages through the owned items with the continuation token, and
 * every page adds its verified purchases to the same Inventory. The first failure stops the paging
 * and replaces the success result, but the items already read are still delivered. The pending
 * operation is ended before posting, and nothing is posted once the helper is disposed.
 */
package com.quanevex.billing.google.v3;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Queries owned in-app items on a worker thread, keeping only those whose signature verifies, and
 * posts the result to the billing service through the handler.
 */
public class QueryInventoryRunnable implements Runnable {
	private IabHelper helper;
	private BillingServiceV3 billingService;
	private Handler handler;
	
	public QueryInventoryRunnable(IabHelper helper, BillingServiceV3 billingService, Handler handler) {
		this.helper = helper;
		this.billingService = billingService;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		final Inventory inventory = new Inventory();
		IabResult result = new IabResult(0, "Owned items read.");
		// A null token asks the store for the first page.
		String token = null;
		
		try {
			do {
				token = readPage(inventory, token);
			} while (!TextUtils.isEmpty(token));
		}
		catch (IabException e) {
			result = e.result;
		}
		
		// Cleared on every path, failure included, so a later query can start.
		helper.flagEndAsync();
		
		if (!helper.disposed) {
			final IabResult finalResult = result;
			
			// The callback runs on the handler's thread, not on this worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					billingService.onQueryInventoryFinished(finalResult, inventory);
				}
			});
		}
	}
	
	/**
	 * Adds the verified items of one page of the store's list to the inventory and returns the
	 * token of the next page, empty or null after the last.
	 */
	private String readPage(Inventory inventory, String token) throws IabException {
		try {
			Bundle owned = helper.inAppService.getPurchases(3, helper.context.getPackageName(), "inapp", token);
			int response = IabHelper.getResponseCodeFromBundle(owned);
			
			if (response != 0) {
				throw new IabException(response, "The store would not list the owned items.");
			}
			
			for (String key : new String[] {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"}) {
				if (!owned.containsKey(key)) {
					throw new IabException(-1002, "The list of owned items has no " + key + ".");
				}
			}
			
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			
			// The data and signature lists are matched by index.
			for (int i = 0; i < data.size(); i++) {
				if (helper.verifyPurchase(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase("inapp", data.get(i), signatures.get(i));
					// Keyed by SKU, so when an SKU repeats across pages the last entry is kept.
					inventory.purchaseMap.put(purchase.id, purchase);
				}
				else {
					IabHelper.logError("Left out an owned item whose signature does not verify: " + data.get(i));
				}
			}
			
			return owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		catch (RemoteException e) {
			throw new IabException(-1001, "The store failed while listing the owned items.", e);
		}
		catch (JSONException e) {
			throw new IabException(-1002, "An owned item is not readable JSON.", e);
		}
	}
}
