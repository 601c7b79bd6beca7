/* Stand-in for the MoPub SDK's error codes: only the no-fill code the stand-in reports. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
