/*
 * Stand-in for the VK SDK's friends section.
 */
package com.vk.sdk.api.methods;

public class VKApiFriends extends VKApiBase {

	public VKApiFriends() {
		super("friends");
	}
}
