/* Stand-in for the Torroza SDK's ad tag: the request an ad was fetched with. */
package com.torroza.android.internal;

public class AdTag {

	public final String adRequestUrl;

	public AdTag(String adRequestUrl) {
		this.adRequestUrl = adRequestUrl;
	}
}
