/*
 * Receives the bind callbacks for the billing service and writes the binder and support flags
 * straight into the shared IabHelper fields. On connect it checks in-app support, then
 * subscription support, and reports one IabResult to BillingServiceV3. On disconnect it clears the
 * binder, so later isBillingSupported calls return false.
 */
package com.quanevex.billing.google.v3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Finishes helper setup once the billing service is bound: setup succeeds only if in-app billing
 * v3 is supported, and the outcome goes to the billing service.
 */
public class IabServiceConnection implements ServiceConnection {
	private IabHelper helper;
	private BillingServiceV3 billingService;
	
	public IabServiceConnection(IabHelper helper, BillingServiceV3 billingService) {
		this.helper = helper;
		this.billingService = billingService;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A connection that arrives after disposal is dropped, and no setup result is reported.
		if (helper.disposed) {
			return;
		}
		
		helper.inAppService = IInAppBillingService.Stub.asInterface(binder);
		billingService.onIabSetupFinished(checkSupport(helper.context.getPackageName()));
	}
	
	private IabResult checkSupport(String packageName) {
		try {
			int inApp = helper.inAppService.isBillingSupported(3, packageName, "inapp");
			
			if (inApp == 0) {
				// Subscription support is only recorded. A non-zero answer leaves
				// subscriptionsSupported false but does not fail setup.
				helper.subscriptionsSupported = helper.inAppService.isBillingSupported(3, packageName, "subs") == 0;
				helper.setupDone = true;
				return new IabResult(0, "In-app billing is ready.");
			}
			
			// The store's own code, such as 3, is passed on, and setupDone stays false.
			return new IabResult(inApp, "No in-app billing for this app.");
		}
		catch (RemoteException e) {
			return new IabResult(-1001, "The store failed to answer the support check.");
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		helper.inAppService = null;
	}
}
