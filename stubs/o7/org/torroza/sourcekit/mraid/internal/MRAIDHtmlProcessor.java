/*
 * Stand-in for MRAID SourceKit's HTML preparation. It wraps a creative fragment into a full page
 * with a viewport and a minimal mraid object (the creative's mraid.open() navigates to the link,
 * and mraid.close() to mraid://close); a full document is returned unchanged.
 */
package o7.org.torroza.sourcekit.mraid.internal;

import java.util.Locale;

public class MRAIDHtmlProcessor {

	private static final String MRAID_JS = "window.mraid={getVersion:function(){return '2.0';},"
			+ "getState:function(){return 'default';},isViewable:function(){return true;},"
			+ "getPlacementType:function(){return 'inline';},addEventListener:function(){},"
			+ "removeEventListener:function(){},useCustomClose:function(){},expand:function(){},"
			+ "resize:function(){},open:function(u){location.href=u;},"
			+ "close:function(){location.href='mraid://close';}};";

	public static String a(String rawHtml) {
		String html = rawHtml != null ? rawHtml : "";
		if (html.toLowerCase(Locale.US).contains("<html")) {
			return html;
		}
		return "<!DOCTYPE html><html><head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
				+ "<style>body{margin:0;padding:0;}</style>"
				+ "<script>" + MRAID_JS + "</script>"
				+ "</head><body>" + html + "</body></html>";
	}
}
