/*
 * A lazily created singleton list of Billing backends that also routes activity results to them. A
 * 7100 result first starts a purchase of pendingItemId with the stored activity on the backend at
 * the index given by resultCode, and then every backend is offered the result.
 */
package com.quanevex.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class BillingController extends ArrayList<Billing> {
	static private BillingController instance;
	
	public static  BillingController getInstance() {
		if (instance == null) {
			instance = new BillingController();
		}
		
		return instance;
	}
	
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (instance == null) {
			return false;
		}
		
		boolean result = false;
		BillingController instance = BillingController.instance;
		
		// request 7100 carries the index of the chosen billing as its result code
		if (requestCode == 7100 && resultCode >= 0) {
			// resultCode has to be a valid index into this list, or get throws
			// IndexOutOfBoundsException.
			Billing billing = instance.get(resultCode);
			billing.purchase(instance.activity, instance.pendingItemId);
			instance.activity = null;
			instance.pendingItemId = null;
		}
		
		// No backend stops the loop; the result is true if any of them handled it.
		for (Billing billing : instance) {
			if (billing.handleActivityResult(requestCode, resultCode, data)) {
				result = true;
			}
		}
		
		return result;
	}
	
	public Activity activity;
	public String pendingItemId;
	
	private BillingController() {
	}
}
