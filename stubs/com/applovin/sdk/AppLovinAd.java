/* Stand-in for the AppLovin SDK's ad; the stand-in SDK never delivers one. */
package com.applovin.sdk;

public interface AppLovinAd {
}
