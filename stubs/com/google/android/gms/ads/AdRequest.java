/* Stand-in for the Google Mobile Ads request: its builder takes the extras and test device and builds an empty request. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder addNetworkExtras(NetworkExtras networkExtras) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
