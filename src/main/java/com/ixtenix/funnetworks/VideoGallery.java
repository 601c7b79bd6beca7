package com.ixtenix.funnetworks;

/**
 * The video sharing gallery's data.
 */
public class VideoGallery {

	public static boolean isEnabled() {
		return FunNetworks.isVideoSharingGallery();
	}
}
