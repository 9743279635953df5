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
	boolean setupDone;
	boolean disposed;
	Context context;
	ServiceConnection serviceConnection;
	boolean serviceBound;
	IInAppBillingService inAppService;
	OnIabPurchaseFinishedListener purchaseListener;
	String pendingOperation;
	boolean subscriptionsSupported;
	int requestCode;
	String purchasingItemType;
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
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
	
	void checkSetupDone(String operation) {
		if (!setupDone) {
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}
	
	void flagStartAsync(String operation) {
		if (pendingOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + pendingOperation + ") is in progress.");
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
			return inAppService.isBillingSupported(3, context.getPackageName(), "inapp") == 0;
		}
		catch (RemoteException e) {
			return false;
		}
	}
	
	/**
	 * Handles only the purchase request code; the listener gets the Purchase only when its
	 * signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) {
			return false;
		}
		
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		flagEndAsync();
		
		IabResult result;
		Purchase purchase = null;
		
		if (data == null) {
			logError("Null data in IAB activity result.");
			result = new IabResult(-1002, "Null data in IAB result");
		}
		else {
			int responseCode = getResponseCodeFromBundle(data.getExtras());
			
			if (resultCode == Activity.RESULT_OK && responseCode == 0) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				if (purchaseData == null || dataSignature == null) {
					logError("BUG: either purchaseData or dataSignature is null.");
					result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
				}
				else {
					try {
						Purchase parsed = new Purchase(purchasingItemType, purchaseData, dataSignature);
						
						if (!verifyPurchase(purchaseData, dataSignature)) {
							logError("Purchase signature verification FAILED for sku " + parsed.id);
							result = new IabResult(-1003, "Signature verification failed for sku " + parsed.id);
						}
						else {
							purchase = parsed;
							result = new IabResult(0, "Success");
						}
					}
					catch (JSONException e) {
						logError("Failed to parse purchase data.");
						result = new IabResult(-1002, "Failed to parse purchase data.");
					}
				}
			}
			else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(-1005, "User canceled.");
			}
			else {
				logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
				result = new IabResult(-1006, "Unknown purchase response.");
			}
		}
		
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
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			logError("Signature verification error: " + e);
			return false;
		}
	}
	
	/**
	 * A missing code means 0 (OK); the store may send it as an Integer or a Long.
	 */
	@SuppressWarnings("deprecation")
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		
		if (code == null) {
			return 0;
		}
		else if (code instanceof Integer) {
			return ((Integer)code).intValue();
		}
		else if (code instanceof Long) {
			return (int)((Long)code).longValue();
		}
		
		logError("Unexpected type for bundle response code: " + code.getClass().getName());
		throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
	}
	
	/**
	 * The store's codes are 0..8, the helper's own -1001..-1010.
	 */
	public static String getResponseDesc(int code) {
		String[] storeMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] helperMsgs = ("-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
		
		if (code >= 0 && code < storeMsgs.length) {
			return storeMsgs[code];
		}
		
		if (code <= -1001 && code >= -1000 - helperMsgs.length) {
			return helperMsgs[-1001 - code];
		}
		
		return code + ":Unknown";
	}
	
	public static void logError(String msg) {
		Log.e("IabHelper", msg);
	}
}
