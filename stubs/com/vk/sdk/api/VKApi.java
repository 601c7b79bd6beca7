/*
 * Stand-in for the VK SDK's API sections: a() users, b() friends, e() groups.
 */
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiFriends;
import com.vk.sdk.api.methods.VKApiGroups;
import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {

	public static VKApiUsers a() {
		return new VKApiUsers();
	}

	public static VKApiFriends b() {
		return new VKApiFriends();
	}

	public static VKApiGroups e() {
		return new VKApiGroups();
	}
}
