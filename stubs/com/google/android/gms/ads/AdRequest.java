// Stands in for the ad service's AdRequest; a request carries nothing this stand-in reads.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		/**
		 * The id is dropped here; the real builder keeps it so that device gets test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
