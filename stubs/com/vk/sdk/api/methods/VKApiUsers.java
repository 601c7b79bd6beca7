/*
 * Stand-in for the VK SDK's users section. Must have no anonymous or local classes: the caller
 * uses the separate top-level class VKApiUsers$1 as its users.get parser.
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;

public class VKApiUsers extends VKApiBase {

	public VKApiUsers() {
		super("users");
	}

	public VKRequest a(String method, VKParameters parameters, VKRequest.HttpMethod httpMethod,
			VKParser parser) {
		return new VKRequest(section + "." + method, parameters, httpMethod, null, parser);
	}
}
