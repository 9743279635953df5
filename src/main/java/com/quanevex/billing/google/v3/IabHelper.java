/*
 * Holds the state of one billing connection: the bound service, the setup and disposal flags, the
 * single pending asynchronous operation, and the request code and item type of the purchase in
 * flight. IabServiceConnection and QueryInventoryRunnable read and write these package-private
 * fields directly. Setup must finish first, because setupDone is set only by the connection;
 * flagStartAsync and flagEndAsync bracket an asynchronous operation, so a second one started
 * meanwhile throws. handleActivityResult maps the purchase screen's result code and the store's
 * response to an IabResult, parses and signature-checks the purchase, and hands both to the
 * purchase listener. Non-negative codes come from the store; -1001 to -1010 are made here.
 */
package com.quanevex.billing.google.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * State of one connection to the store's billing service (API version 3); it turns purchase
 * results into IabResults and accepts only purchases signed with the app's public key.
 */
public class IabHelper {
	/**
	 * Set to true by IabServiceConnection only after in-app billing support is confirmed.
	 * checkSetupDone throws while it is false.
	 */
	boolean setupDone;
	/**
	 * Once true, checkNotDisposed throws, a late service connection is ignored, and an inventory
	 * query posts no result.
	 */
	boolean disposed;
	Context context;
	ServiceConnection serviceConnection;
	boolean serviceBound;
	/**
	 * Null until the service connects and null again after it disconnects. isBillingSupported
	 * returns false while it is null.
	 */
	IInAppBillingService inAppService;
	OnIabPurchaseFinishedListener purchaseListener;
	/**
	 * Name of the asynchronous operation in progress, or null when none is running. Only one may
	 * be in progress at a time.
	 */
	String pendingOperation;
	boolean subscriptionsSupported;
	/**
	 * Request code of the purchase screen; handleActivityResult ignores results that carry any
	 * other code.
	 */
	int requestCode;
	/**
	 * Passed to Purchase as the item type of the purchase in flight.
	 */
	String purchasingItemType;
	/**
	 * Base64 text of an X.509-encoded RSA public key, which verifyPurchase decodes on every call.
	 */
	String publicKey;
	
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase info, IabResult result);
	}
	
	public IabHelper(Context context, String publicKey) {
		this.context = context;
		this.publicKey = publicKey;
	}
	
	void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("The billing helper is destroyed.");
		}
	}
	
	void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException(operation + " needs the billing service to be connected first.");
		}
	}
	
	/**
	 * The name stays set until flagEndAsync clears it, so even a failed operation must reach
	 * flagEndAsync.
	 */
	void flagStartAsync(String operation) {
		if (pendingOperation != null) {
			throw new IllegalStateException(operation + " must wait: " + pendingOperation + " has not finished.");
		}
		
		pendingOperation = operation;
	}
	
	void flagEndAsync() {
		pendingOperation = null;
	}
	
	public boolean isBillingSupported() {
		if (inAppService == null) {
			return false;
		}
		
		try {
			// Asks about "inapp" items under API version 3 only. A 0 answer means supported; any
			// other code, or a remote failure, means not.
			return inAppService.isBillingSupported(3, context.getPackageName(), "inapp") == 0;
		}
		catch (RemoteException e) {
			return false;
		}
	}
	
	/**
	 * Takes the result of the purchase screen started under this.requestCode and passes it to the
	 * purchase listener; the Purchase goes with it only when the store's signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false so the caller can route the result elsewhere. The disposal and setup
		// checks apply only to this helper's own code.
		if (requestCode != this.requestCode) {
			return false;
		}
		
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		// The pending operation ends before the outcome is worked out, so every path below,
		// success or failure, frees the helper for the next operation.
		flagEndAsync();
		
		Purchase purchase = null;
		// These defaults are what a null intent reports.
		int response = -1002;
		String message = "The purchase screen gave back no intent.";
		
		if (data != null) {
			int storeResponse = getResponseCodeFromBundle(data.getExtras());
			
			switch (resultCode) {
				case Activity.RESULT_CANCELED:
					response = -1005;
					message = "The purchase screen was closed.";
					break;
				case Activity.RESULT_OK:
					// With RESULT_OK the store's code decides. 0 goes on to parse the purchase;
					// any other code, such as 7 (already owned), is passed on with the refusal
					// message.
					response = storeResponse;
					message = "The store refused the purchase.";
					break;
				default:
					response = -1006;
					message = "The purchase screen ended with result " + resultCode + ".";
			}
			
			if (response == 0) {
				String json = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				if (json == null || signature == null) {
					response = -1008;
					message = "The store's answer lacks the purchase or its signature.";
				}
				else {
					try {
						// The Purchase is built before the check so its id can appear in either
						// message. A failed check discards it, so the listener never receives an
						// unverified purchase.
						purchase = new Purchase(purchasingItemType, json, signature);
						message = "Bought " + purchase.id;
						
						if (!verifyPurchase(json, signature)) {
							response = -1003;
							message = "Wrong signature on " + purchase.id;
							purchase = null;
						}
					}
					catch (JSONException e) {
						// The constructor threw, so purchase is still null here.
						response = -1002;
						message = "The purchase is not readable JSON.";
					}
				}
			}
		}
		
		IabResult result = new IabResult(response, message);
		
		if (!result.isSuccess()) {
			logError("Purchase not completed: " + result);
		}
		
		// Called for every outcome, with a null purchase whenever response is not 0.
		if (purchaseListener != null) {
			purchaseListener.onIabPurchaseFinished(result, purchase);
		}
		
		return true;
	}
	
	/**
	 * True only if signature is a valid SHA1withRSA signature of signedData under the public key;
	 * empty input or any error gives false.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) {
			return false;
		}
		
		try {
			byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as the store sent it, so the
			// received string must be passed, not a re-serialised one.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			logError("Signature verification error: " + e);
			return false;
		}
	}
	
	/**
	 * The store puts its response code in RESPONSE_CODE as an Integer or a Long; without one the
	 * answer is OK (0).
	 */
	@SuppressWarnings("deprecation")
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		
		if (code instanceof Integer || code instanceof Long) {
			// A Long code is narrowed to int.
			return ((Number)code).intValue();
		}
		
		// Any other type is rejected rather than read as OK.
		if (code != null) {
			throw new IllegalArgumentException("RESPONSE_CODE holds a " + code.getClass().getSimpleName() + ", not a number.");
		}
		
		return 0;
	}
	
	/**
	 * Names a response code: the store's own (0 to 8) or one that this helper makes (-1001 to
	 * -1010).
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
			case 0: return "done";
			case 1: return "cancelled by the user";
			case 2: return "store service down";
			case 3: return "billing off on this device";
			case 4: return "item not for sale";
			case 5: return "bad request from the app";
			case 6: return "store failure";
			case 7: return "already owned";
			case 8: return "not owned";
			case -1001: return "store connection lost";
			case -1002: return "unreadable answer";
			case -1003: return "signature does not verify";
			case -1004: return "purchase screen did not start";
			case -1005: return "purchase screen closed";
			case -1006: return "unexpected purchase screen result";
			case -1007: return "no purchase token";
			case -1008: return "purchase data missing";
			case -1009: return "no subscriptions here";
			case -1010: return "item cannot be consumed";
			// Unknown codes are shown as the bare number, for example "code 12".
			default: return "code " + code;
		}
	}
	
	public static void logError(String msg) {
		Log.e("IabHelper", msg);
	}
}
