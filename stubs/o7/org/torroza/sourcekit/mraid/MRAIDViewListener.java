/* Stand-in for MRAID SourceKit's listener for an ad view's load, expand, close and resize. */
package o7.org.torroza.sourcekit.mraid;

public interface MRAIDViewListener {

	void mraidViewLoaded(MRAIDView mraidView, String url);

	void mraidViewExpand(MRAIDView mraidView);

	void mraidViewClose(MRAIDView mraidView);

	boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
