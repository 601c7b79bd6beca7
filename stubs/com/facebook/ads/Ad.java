/* Stand-in for the Facebook Audience Network ad type that listeners are told about. */
package com.facebook.ads;

public interface Ad {
}
