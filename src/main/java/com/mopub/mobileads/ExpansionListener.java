package com.mopub.mobileads;

/**
 * Listener for the expansion of an MRAID ad.
 */
interface ExpansionListener {

    /**
     * A method that is called when MRAID expands an ad.
     */
    boolean expand();

    /**
     * A method that is called when this expansion listener is
     * being prepared for displaying an ad.
     *
     * @param mdc The MraidDisplayController of the ad.
     * @param url The url of the HTML content for the ad that's being displayed.
     * @param width The intended display width of the ad being shown.
     * @param height The intended display height of the ad being shown.
     * @param shouldUseCustomClose Whether or not this ad is using a custom close button.
     * @param shouldLockOrientation Whether or not this ad is intended to lock its current orientation.
     */
    void setup(MraidDisplayController mdc, String url, int width, int height, boolean shouldUseCustomClose, boolean shouldLockOrientation);
}
