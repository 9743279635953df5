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
		if (helper.disposed) {
			return;
		}
		
		helper.inAppService = IInAppBillingService.Stub.asInterface(binder);
		String packageName = helper.context.getPackageName();
		
		try {
			int response = helper.inAppService.isBillingSupported(3, packageName, "inapp");
			
			if (response != 0) {
				billingService.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
				return;
			}
			
			helper.subscriptionsSupported = helper.inAppService.isBillingSupported(3, packageName, "subs") == 0;
			helper.setupDone = true;
		}
		catch (RemoteException e) {
			billingService.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
			return;
		}
		
		billingService.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		helper.inAppService = null;
	}
}
