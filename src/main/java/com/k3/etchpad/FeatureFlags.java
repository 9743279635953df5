/*
 * Global switch that Etchpad checks before creating billing, the banner ad and the buy button.
 */
package com.k3.etchpad;

public final class FeatureFlags
{
	public static boolean adsEnabled = true;
}
