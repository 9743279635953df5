/*
 * Parses the store's purchase JSON into the shared purchase fields and keeps the raw JSON and
 * signature. A missing productId throws JSONException; a missing developerPayload or purchaseTime
 * gives an empty string or 0.
 */
package com.quanevex.billing.google.v3;

import com.quanevex.billing.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase parsed from the store's JSON (productId is required); id is the SKU and time the
 * purchase time in milliseconds.
 */
public class Purchase extends Billing.Purchase {
	String itemType;
	String originalJson;
	String signature;
	
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.id = json.getString("productId");
		this.payload = json.optString("developerPayload");
		this.time = json.optLong("purchaseTime");
	}
}
