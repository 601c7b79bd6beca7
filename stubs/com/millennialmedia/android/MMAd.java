/* Stand-in for the Millennial Media ad type that listeners are told about. */
package com.millennialmedia.android;

public interface MMAd {
}
