/*
 * Stand-in for the Google Play services advertising-id client. Play services are not on this
 * machine, so asking for the id fails as it does on a device without them.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context) throws IOException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException();
	}

	public abstract static class Info {
		public abstract String getId();

		public abstract boolean isLimitAdTrackingEnabled();
	}
}
