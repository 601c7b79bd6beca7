/* Stand-in for MRAID SourceKit's record of which native features a creative may use. */
package o7.org.torroza.sourcekit.mraid.internal;

import android.content.Context;

import java.util.ArrayList;

public class MRAIDNativeFeatureManager {

	private final Context context;
	private final ArrayList<String> supportedNativeFeatures;

	public MRAIDNativeFeatureManager(Context context, ArrayList<String> supportedNativeFeatures) {
		this.context = context;
		this.supportedNativeFeatures = supportedNativeFeatures;
	}
}
