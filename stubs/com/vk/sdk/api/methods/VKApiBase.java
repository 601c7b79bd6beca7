/*
 * Stand-in for the VK SDK's API section base: makes requests for "<section>.<method>".
 * Kept free of anonymous and local classes (see VKApiUsers$1).
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public abstract class VKApiBase {

	final String section;

	VKApiBase(String section) {
		this.section = section;
	}

	public VKRequest a(String method, VKParameters parameters) {
		return a(method, parameters, VKRequest.HttpMethod.GET, (Class<?>) null);
	}

	public VKRequest a(String method, VKParameters parameters, VKRequest.HttpMethod httpMethod,
			Class<?> modelClass) {
		return new VKRequest(section + "." + method, parameters, httpMethod, modelClass, null);
	}
}
