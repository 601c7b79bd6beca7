/*
 * Stand-in for the VK SDK's groups section.
 */
package com.vk.sdk.api.methods;

public class VKApiGroups extends VKApiBase {

	public VKApiGroups() {
		super("groups");
	}
}
