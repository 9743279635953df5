/*
 * Lets helpers such as BillingHelper subscribe to an activity's results.
 */
package com.quanevex.qlib.android;

public interface ResultRegistrar {

	public void addResultListener(ActivityResultListener listener);
}
