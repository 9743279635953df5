/*
 * Google Play backend of Billing that drives an IabHelper directly. It tries to bind the Play
 * billing service when constructed, builds and launches buy intents, queries inventory on a worker
 * thread, and unbinds on destroy. Results pass from the helper to a BillingServiceV3, which
 * reports them back to this object as a BillingListener, and the four listener methods hand them
 * to the base notify* methods. Instances come only from createBilling, which reads the public key
 * from a string resource, and consumption always reports false.
 */
package com.quanevex.billing.google.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;
import com.quanevex.billing.googleplay.R;
import com.quanevex.billing.util.MarketHelper;

import java.util.List;

public class GoogleBillingV3 extends Billing implements BillingListener {
	private String publicKey;
	
	protected BillingServiceV3 service;
	
	/**
	 * A null or empty key throws IllegalArgumentException; setup then starts at once, since
	 * initCompleted is still false in a new object.
	 */
	private GoogleBillingV3(Context context, BillingListener listener, String publicKey) {
		super(context, listener);
		this.publicKey = publicKey;
		
		if (this.publicKey == null || this.publicKey.length() == 0) {
			throw new IllegalArgumentException("Public key is missing");
		}
		
		if (!this.initCompleted) {
			this.doInitialize();
		}
	}
	
	/**
	 * An empty key resource gives null here rather than an exception from the constructor.
	 */
	public static Billing createBilling(Context context, BillingListener listener) {
		String publicKey = context.getResources().getString(R.string.GoogleBillingPublicKey);
		
		if (publicKey == null || publicKey.length() == 0) {
			return null;
		}
		else {
			return new GoogleBillingV3(context, listener, publicKey);
		}
	}

	/**
	 * Marks the helper disposed and drops its context, connection, service and listener, unbinding
	 * first only when a bind succeeded and both context and connection exist. Nulling
	 * service.helper makes later BillingServiceV3 callbacks return early and makes doRestore
	 * return false.
	 */
	@Override
	public void destroy() {
		if (this.service != null) {
			BillingServiceV3 billingService = this.service;
			
			if (billingService.helper != null) {
				IabHelper helper = billingService.helper;
				helper.setupDone = false;
				
				if (helper.serviceConnection != null && helper.context != null && helper.serviceBound) {
					helper.context.unbindService(helper.serviceConnection);
				}
				
				helper.disposed = true;
				helper.context = null;
				helper.serviceConnection = null;
				helper.inAppService = null;
				helper.purchaseListener = null;
				
				billingService.helper = null;
			}
		}
	}
	
	@Override
	protected final boolean doConsume(Activity activity, String id) {
		return false;
	}
	
	/**
	 * A key shorter than 10 characters throws IllegalArgumentException. When the Play Store is not
	 * installed, service stays null and no init callback fires. When no service answers the bind
	 * intent, setup fails at once with response 3, which onIabSetupFinished reports as
	 * RESULT_ERROR with supported false.
	 */
	@Override
	protected final void doInitialize() {
		String key = this.publicKey;
		
		if (key == null || key.length() < 10) {
			throw new IllegalArgumentException("No app key defined");
		}
		
		if (this.isAvailable()) {
			this.service = new BillingServiceV3(this.context, key, this);
			BillingServiceV3 billingService = this.service;
			
			if (billingService.helper == null) {
				billingService.helper = new IabHelper(billingService.context, billingService.publicKey);
				IabHelper helper = billingService.helper;
				
				helper.checkNotDisposed();
				
				if (helper.setupDone) {
					throw new IllegalStateException("IAB helper is already set up.");
				}
				
				helper.serviceConnection = new IabServiceConnection(helper, billingService);
				
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				// Restricts the bind intent to the Play Store package, so queryIntentServices
				// finds only its service.
				serviceIntent.setPackage("com.android.vending");
				List<ResolveInfo> intentServices = helper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
				
				if (intentServices != null && !intentServices.isEmpty()) {
					helper.serviceBound = helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					IabResult iabResult = new IabResult(3, "Billing service unavailable on device.");
					
					if (billingService != null) {
						billingService.onIabSetupFinished(iabResult);
					}
				}
			}
		}
	}

	/**
	 * Once the helper exists, every path returns true, so Billing.purchase stamps
	 * last_purchase_time for each attempt; the real outcome reaches onIabPurchaseFinished. The
	 * item type is always "inapp" and the developer payload is empty.
	 */
	@Override
	protected final boolean doPurchase(Activity activity, String id) {
		BillingServiceV3 billingService = this.service;
		
		if (billingService.helper == null) {
			return false;
		}
		
		boolean get = true;
		
		IabHelper helper = billingService.helper;
		IabResult result = null;
		com.quanevex.billing.google.v3.Purchase purchase = null;
		helper.checkNotDisposed();
		helper.checkSetupDone("launchPurchaseFlow");
		
		if (helper.pendingOperation != null) {
			Log.w("IabHelper", "Forgot to pass results from activity?");
		}
		
		// Every failure path below ends this busy state again before reporting.
		helper.flagStartAsync("launchPurchaseFlow");
		
		if ("inapp".equals("subs") && helper.subscriptionsSupported != true) {
			result = new IabResult(-1009, "Subscriptions are not available.");
			helper.flagEndAsync();
		}
		else {
			try {
				new StringBuilder("Constructing buy intent for '").append(id).append("', item type: ").append("inapp");
				// Requests a buy intent with API version 3; a non-zero response is reported as a
				// failure with a null purchase.
				Bundle buyIntentBundle = helper.inAppService.getBuyIntent(3, helper.context.getPackageName(), id, "inapp", "");
				int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
				
				if (response != 0) {
					IabHelper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
					helper.flagEndAsync();
					result = new IabResult(response, "Unable to buy item");
					
					if (billingService != null) {
						billingService.onIabPurchaseFinished(result, purchase);
					}
					
					return get;
				}
				
				PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
				new StringBuilder("Launching buy intent for '").append(id).append("'. Request code: 26001");
				// Request code, listener and item type are stored on the helper before launch,
				// because the result comes back later through handleActivityResult.
				helper.requestCode = 26001;
				helper.purchaseListener = billingService;
				helper.purchasingItemType = "inapp";
				IntentSender intentSender = pendingIntent.getIntentSender();
				activity.startIntentSenderForResult(intentSender, 26001, new Intent(), 0, 0, 0);
				
				return get;
			}
			catch (IntentSender.SendIntentException e) {
				IabHelper.logError("SendIntentException while launching purchase flow for sku " + id);
				e.printStackTrace();
				helper.flagEndAsync();
				result = new IabResult(-1004, "Failed to send intent.");
			}
			catch (RemoteException e) {
				IabHelper.logError("RemoteException while launching purchase flow for sku " + id);
				e.printStackTrace();
				helper.flagEndAsync();
				result = new IabResult(-1001, "Remote exception while starting purchase flow");
			}
		}
		
		if (billingService != null) {
			billingService.onIabPurchaseFinished(result, purchase);
		}
		
		return get;
	}

	@Override
	protected final boolean doRestore() {
		if (this.service != null) {
			BillingServiceV3 billingService = this.service;
			
			if (billingService.helper == null) {
				return false;
			}
			
			IabHelper helper = billingService.helper;
			Handler handler = new Handler();
			helper.checkNotDisposed();
			helper.checkSetupDone("queryInventory");
			helper.flagStartAsync("refresh inventory");
			Thread worker = new Thread(new QueryInventoryRunnable(helper, billingService, handler));
			worker.start();
			
			return true;
		}
		
		return false;
	}

	@Override
	public String getDisplayName() {
		return "Google Play";
	}

	@Override
	public int getIconId() {
		return R.drawable.play_icon;
	}

	/**
	 * Two hours in seconds, the same span that isRestoreNeeded uses.
	 */
	@Override
	protected final int getMaxRefundTime() {
		return 2 * 60 * 60;
	}

	/**
	 * False when the service or the helper is gone; otherwise the helper decides whether the
	 * result belongs to it.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.service == null) {
			return false;
		}
		
		BillingServiceV3 billingService = this.service;
		return billingService.helper != null ? billingService.helper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	/**
	 * Any exception from getPackageInfo for the Play Store package, called with flag 8192, counts
	 * as unavailable.
	 */
	@Override
	public boolean isAvailable() {
		PackageManager packageManager = this.context.getPackageManager();
		
		try {
			packageManager.getPackageInfo("com.android.vending", 8192);
			return true;
		} catch(Exception ex) {
			Log.w("GoogleBilling", "GooglePlay billing package now available.");
			return false;
		}
	}

	/**
	 * service is set only when doInitialize found the Play Store installed.
	 */
	@Override
	public boolean isSupported() {
		return this.service.isBillingSupported();
	}

	@Override
	public boolean openMarketActivity() {
		return MarketHelper.openMarket(this.context);
	}

	/**
	 * The listener callbacks ignore the billing argument, which BillingServiceV3 passes as null,
	 * and forward to the matching base notify method.
	 */
	@Override
	public void onConsumed(Billing billing, Purchase item, ResponseCode result) {
		this.notifyConsumed(item, result);
	}

	@Override
	public void onInitCompleted(Billing billing, ResponseCode result, boolean supported) {
		this.notifyInitCompleted(result, supported);
	}

	@Override
	public void onPurchased(Billing billing, Purchase item, ResponseCode result) {
		this.notifyPurchased(item, result);
	}

	@Override
	public void onRestored(Billing billing, ResponseCode result, List<Purchase> items) {
		this.notifyRestored(result, items);
	}
}
