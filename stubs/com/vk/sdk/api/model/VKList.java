/*
 * Stand-in for the VK SDK's list of models: a plain list; a(index) returns an element.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {

	public T a(int index) {
		return get(index);
	}
}
