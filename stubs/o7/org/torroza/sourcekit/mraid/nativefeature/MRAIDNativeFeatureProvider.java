/*
 * Stand-in for MRAID SourceKit's native feature provider: it does the plain Android thing for a
 * creative's request (dial, open in the browser, play a video, write an SMS); storing pictures
 * and calendar events are not offered and do nothing.
 */
package o7.org.torroza.sourcekit.mraid.nativefeature;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import o7.org.torroza.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

public class MRAIDNativeFeatureProvider {

	private final Context context;
	private final MRAIDNativeFeatureManager manager;

	public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager manager) {
		this.context = context;
		this.manager = manager;
	}

	private void start(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			System.out.println("MRAID no activity for " + intent);
		}
	}

	public void callTel(String url) {
		start(new Intent(Intent.ACTION_DIAL, Uri.parse(url.startsWith("tel:") ? url : "tel:" + url)));
	}

	public void createCalendarEvent(String eventJSON) {
	}

	public void playVideo(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		start(intent);
	}

	public void openBrowser(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void storePicture(String url) {
	}

	public void sendSms(String url) {
		start(new Intent(Intent.ACTION_SENDTO, Uri.parse(url.startsWith("sms:") ? url : "sms:" + url)));
	}
}
