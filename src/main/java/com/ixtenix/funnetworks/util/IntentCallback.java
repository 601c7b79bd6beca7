package com.ixtenix.funnetworks.util;

import android.content.Intent;

/**
 * Sets extra properties on the intent that opens a link.
 */
public interface IntentCallback {
	public void setProperties(Intent intent);
}
