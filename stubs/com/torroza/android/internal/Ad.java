/* Stand-in for the Torroza SDK's ad type: any ad a layout shows. */
package com.torroza.android.internal;

public interface Ad {
}
