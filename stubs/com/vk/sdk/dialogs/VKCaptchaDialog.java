/*
 * Stand-in for the VK SDK's captcha dialog. The stand-in never asks for a captcha, so show() only
 * prints.
 */
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private final VKError error;

	public VKCaptchaDialog(VKError error) {
		this.error = error;
	}

	public void show() {
		System.out.println("VKCaptchaDialog show " + error);
	}
}
