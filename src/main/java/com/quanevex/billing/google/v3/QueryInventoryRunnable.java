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
		IabResult result;
		
		try {
			result = queryPurchases(inventory);
		}
		catch (RemoteException e) {
			result = new IabResult(-1001, "Remote exception while refreshing inventory.");
		}
		catch (JSONException e) {
			result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
		}
		
		helper.flagEndAsync();
		
		if (!helper.disposed) {
			final IabResult finalResult = result;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					billingService.onQueryInventoryFinished(finalResult, inventory);
				}
			});
		}
	}
	
	/**
	 * Follows continuation tokens until the store has returned every page.
	 */
	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String packageName = helper.context.getPackageName();
		String continuationToken = null;
		
		do {
			Bundle ownedItems = helper.inAppService.getPurchases(3, packageName, "inapp", continuationToken);
			int response = IabHelper.getResponseCodeFromBundle(ownedItems);
			
			if (response != 0) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				return new IabResult(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				
				if (helper.verifyPurchase(purchaseData, signature)) {
					Purchase purchase = new Purchase("inapp", purchaseData, signature);
					inventory.purchaseMap.put(purchase.id, purchase);
				}
				else {
					IabHelper.logError("Purchase signature verification failed; skipping it.");
				}
			}
			
			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		
		return new IabResult(0, "Inventory refresh successful.");
	}
}
