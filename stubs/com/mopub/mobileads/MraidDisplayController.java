/* Stand-in for the MoPub SDK's MRAID display controller: an empty type, only named by ExpansionListener. */
package com.mopub.mobileads;

public class MraidDisplayController {
}
