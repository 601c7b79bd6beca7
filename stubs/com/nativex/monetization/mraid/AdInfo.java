/* Stand-in for the NativeX SDK's description of a fetched ad; the stand-in never fetches one. */
package com.nativex.monetization.mraid;

public class AdInfo {
}
