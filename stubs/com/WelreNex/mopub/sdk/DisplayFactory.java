/* Stand-in for the mopub-based SDK's display factory: makes an ad display for the given ad activity. */
package com.WelreNex.mopub.sdk;

import android.app.Activity;

public interface DisplayFactory {
	AdDisplay create(Activity activity) throws FactoryException;
}
