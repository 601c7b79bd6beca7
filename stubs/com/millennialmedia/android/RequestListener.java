/* Stand-in for the Millennial Media request listener. */
package com.millennialmedia.android;

public interface RequestListener {

	void MMAdOverlayLaunched(MMAd ad);

	void MMAdOverlayClosed(MMAd ad);

	void MMAdRequestIsCaching(MMAd ad);

	void requestCompleted(MMAd ad);

	void requestFailed(MMAd ad, MMException exception);

	void onSingleTap(MMAd ad);
}
