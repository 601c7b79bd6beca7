/* Stand-in for MRAID SourceKit's listener for the native features a creative asks for. */
package o7.org.torroza.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {

	void mraidNativeFeatureCallTel(String url);

	void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

	void mraidNativeFeaturePlayVideo(String url);

	void mraidNativeFeatureOpenBrowser(String url);

	void mraidNativeFeatureStorePicture(String url);

	void mraidNativeFeatureSendSms(String url);
}
