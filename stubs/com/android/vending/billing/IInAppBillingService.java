// Stands in for the Play store's in-app billing binder interface (AIDL), only the calls this project makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	
	/**
	 * Unlike an AIDL-generated Stub, this one does not override onTransact, so calls arriving from
	 * another process reach Binder's default handling, which returns false for these codes;
	 * in-process callers get the object itself back from asInterface.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService)local;
			}
			
			return new Proxy(obj);
		}
		
		/**
		 * Sends each call across the binder; transaction codes follow the AIDL method order.
		 */
		private static class Proxy implements IInAppBillingService {
			private final IBinder remote;
			
			Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			/**
			 * Writes the interface token and the arguments, transacts, and hands back the reply to read.
			 */
			private Parcel call(int method, int apiVersion, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					for (String arg : args) {
						data.writeString(arg);
					}
					remote.transact(FIRST_CALL_TRANSACTION + method, data, reply, 0);
					reply.readException();
					return reply;
				}
				catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				}
				finally {
					data.recycle();
				}
			}
			
			private static Bundle readBundle(Parcel reply) {
				try {
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				}
				finally {
					reply.recycle();
				}
			}
			
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel reply = call(0, apiVersion, packageName, type);
				
				try {
					return reply.readInt();
				}
				finally {
					reply.recycle();
				}
			}
			
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return readBundle(call(2, apiVersion, packageName, sku, type, developerPayload));
			}
			
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				return readBundle(call(3, apiVersion, packageName, type, continuationToken));
			}
		}
	}
}
