/*
 * Base class for a billing backend that keeps purchase state in the private "billing_prefs"
 * SharedPreferences, under a key prefix for each device and subclass. The public purchase, consume
 * and restore calls check their input and then call the abstract do* hooks. The subclass later
 * reports outcomes through the notify* methods, which save times in seconds and pass them on to
 * the BillingListener. isPurchased and isRestoreNeeded read restored_time, item_time_<id> and
 * last_purchase_time back to decide ownership and whether another restore is due, and a successful
 * init starts a forced restore when one is due.
 */
package com.quanevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.quanevex.billing.util.HashHelper;

import java.util.List;

public abstract class Billing {
	protected Context context;
	protected BillingListener listener;
	/**
	 * Set by notifyInitCompleted and never reset here.
	 */
	protected boolean initCompleted;
	/**
	 * True from the moment doRestore accepts a restore until notifyRestored runs; it blocks
	 * overlapping restores.
	 */
	private boolean restoring;
	
	public Billing(Context context, BillingListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	private static final String PREFS_NAME = "billing_prefs";
	
	/**
	 * Seconds of the last successful restore, or 0 when none has succeeded under this prefix.
	 */
	private long getRestoredTime() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(getPrefsPrefix() + "restored_time", 0);
	}
	
	/**
	 * isPurchased compares this stamp against restored_time.
	 */
	private void saveItemTime(String id, long timeSeconds) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(getPrefsPrefix() + "item_time_" + id, timeSeconds);
		edit.commit();
		new StringBuilder("Saved purchase '").append(id).append("' ").append(timeSeconds);
	}
	
	/**
	 * Each restored item gets the current time, so it reads as owned until a later restore leaves
	 * it out.
	 */
	private void saveRestoredItems(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			saveItemTime(purchase.id, System.currentTimeMillis() / 1000);
		}
	}
	
	// per-device, per-billing-class key prefix
	private String getPrefsPrefix() {
		// Hashed on every call from the secure ANDROID_ID plus the runtime subclass name rather
		// than this base class, so prefs moved to another device match no key.
		String androidId	= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String className	= getClass().getSimpleName();
		String string		= androidId + className;
		
		return HashHelper.hash(string) + "/";
	}
	
	/**
	 * Looks the name up in the app's own package; any failure, such as an unknown name giving id
	 * 0, yields null instead of throwing.
	 */
	public static String getResourceString(Context context, String name) {
		try {
			int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
			String str = context.getString(resId);
			
			return str;
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static class Purchase {
		public String	id;
		public String	payload;
		public long		time;
		
		@Override
		public String toString() {
			return "Purchase(id:" + id + ")";
		}
	}
	
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_BILLING_FAILED,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ALREADY_OWNED,
		RESULT_ERROR;
		
		/**
		 * Only RESULT_OK counts as success; RESULT_ALREADY_OWNED and every other code skip the
		 * saves in the notify* methods.
		 */
		public final boolean isSuccess() {
			return this == RESULT_OK;
		}
	}
	
	/**
	 * The public purchase, consume and restore wrap the do* hooks, and the notify* methods below
	 * take the hooks' outcomes back in.
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void destroy();
	public abstract boolean isSupported();
	public abstract boolean isAvailable();
	public abstract boolean openMarketActivity();
	public abstract int getIconId();
	public abstract String getDisplayName();
	protected abstract void doInitialize();
	protected abstract boolean doPurchase(Activity activity, String id);
	protected abstract boolean doRestore();
	protected abstract boolean doConsume(Activity activity, String id);
	protected abstract int getMaxRefundTime();
	
	/**
	 * Owned means stamped no earlier than the last restore. Example: restored_time 5000 and
	 * item_time 4000 gives false, because the restore at 5000 did not list the item, while a stamp
	 * of 6000 gives true; with no restore yet, any stamped item reads true.
	 */
	public boolean isPurchased(String id) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		long purchaseTime	= prefs.getLong(getPrefsPrefix() + "item_time_" + id, 0);
		long restoredTime	= getRestoredTime();
		boolean result		= purchaseTime >= restoredTime;
		
		// Both at 0 would pass the >= test, so this unknown state is forced to false.
		if (restoredTime == 0 && purchaseTime == 0) {
			Log.w("Billing", "Purchases not yet restored. Purchase state not known.");
			result = false;
		}
		
		new StringBuilder("Purchase state '").append(getPrefsPrefix()).append(id).append("' ").append(result);
		
		return result;
	}
	
	/**
	 * A null or empty id throws IllegalArgumentException before the backend is touched.
	 */
	public boolean purchase(Activity activity, String id) {
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("Not valid id");
		}
		
		boolean result = doPurchase(activity, id);
		
		// Marks only that a flow started; the item itself is stamped later in notifyPurchased, and
		// only on success.
		if (result) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(getPrefsPrefix() + "last_purchase_time", System.currentTimeMillis() / 1000);
			edit.commit();
		}
		
		return result;
	}
	
	/**
	 * No stored time changes here or in notifyConsumed.
	 */
	public boolean consume(Activity activity, String id) {
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("Not valid id");
		}
		
		boolean result = doConsume(activity, id);
		
		return result;
	}
	
	/**
	 * Returns true when a restore is running or was started, and false when it was skipped or
	 * doRestore declined.
	 */
	public final boolean restore(boolean force) {
		if (restoring) {
			Log.w("Billing", "Already restoring");
			return true;
		}
		
		boolean canRestore = true;
		
		// An unforced restore also never runs before the first success or when the stored time
		// lies ahead of now. Example: restored 100000 and now 186401 gives 186400 < 186401, so it
		// runs, but at now 186400 it does not.
		if (!force) {
			long restoredTime = getRestoredTime();
			long now = System.currentTimeMillis() / 1000;
			// unforced restores happen only when the last one is more than a day old
			canRestore = restoredTime != 0 && now >= restoredTime && restoredTime + 24 * 60 * 60 < now;
		}
		
		if (canRestore) {
			// If doRestore declines, the flag stays false so a later call can retry.
			this.restoring = doRestore();
		} else {
			return false;
		}
		
		return this.restoring;
	}
	
	public void setListener(BillingListener listener) {
		this.listener = listener;
	}
	
	/**
	 * item_time is saved only for RESULT_OK; the listener hears every code.
	 */
	protected final void notifyPurchased(Purchase info, ResponseCode code) {
		new StringBuilder("Purchased: ").append(info).append(" ").append(code);
		
		if (code.isSuccess()) {
			long nowSeconds = System.currentTimeMillis() / 1000;
			saveItemTime(info.id, nowSeconds);
		}
		
		if (listener != null) {
			listener.onPurchased(this, info, code);
		}
	}
	
	/**
	 * restored_time is written before the items are stamped, so every item time is at least
	 * restored_time and reads as owned. On failure nothing is saved, and purchases may be null.
	 */
	protected final void notifyRestored(ResponseCode code, List<Purchase> purchases) {
		new StringBuilder("Restore completed: ").append(code);
		
		restoring = false;
		
		if (code.isSuccess()) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(getPrefsPrefix() + "restored_time", System.currentTimeMillis() / 1000);
			edit.commit();
			saveRestoredItems(purchases);
		}
		
		if (listener != null) {
			listener.onRestored(this, code, purchases);
		}
	}
	
	/**
	 * The listener hears about init before any forced restore starts, and no restore runs when
	 * init failed.
	 */
	protected final void notifyInitCompleted(ResponseCode result, boolean supported) {
		new StringBuilder("Init completed: ").append(result);
		
		this.initCompleted = true;
		
		if (listener != null) {
			listener.onInitCompleted(this, result, supported);
		}
		
		if (result.isSuccess() && isRestoreNeeded()) {
			restore(true);
		}
	}
	
	protected final void notifyConsumed(Purchase info, ResponseCode code) {
		new StringBuilder("Consumed: ").append(info).append(" ").append(code);
		
		if (code.isSuccess()) {}
		
		if (listener != null) {
			listener.onConsumed(this, info, code);
		}
	}
	
	/**
	 * True when no restore has succeeded, when a purchase started after the last restore, or when
	 * the last restore fell within two hours after the last purchase and those two hours are over.
	 * Example: purchase 10000, restore 11000 and now 17300 gives 11000 < 17200 and 17300 > 17200,
	 * so true; a restore at 17300 then makes it false.
	 */
	public boolean isRestoreNeeded() {
		long restoredTime	= getRestoredTime();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		long lastPurchaseTime	= prefs.getLong(getPrefsPrefix() + "last_purchase_time", 0);
		long now				= System.currentTimeMillis() / 1000;
		
		if (restoredTime == 0) {
			return true;
		}
		
		if (lastPurchaseTime > restoredTime) {
			return true;
		}
		
		// restore again once the refund window after the last purchase has passed
		if (lastPurchaseTime != 0 && restoredTime < lastPurchaseTime + 2 * 60 * 60 && now > lastPurchaseTime + 2 * 60 * 60) {
			return true;
		}
		
		return false;
	}
}
