/*
 * Stand-in for MRAID SourceKit's interstitial: a working host. It loads the creative into an
 * MRAIDView right away and reports the load; show() puts the view in a full screen dialog, and
 * hide() (or the back key, or the page's mraid.close()) takes it down and reports that.
 */
package o7.org.torroza.sourcekit.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class MRAIDInterstitial {

	private final Context context;
	private final MRAIDInterstitialListener listener;
	private final MRAIDView view;
	private Dialog dialog;

	public MRAIDInterstitial(Context context, String baseUrl, String html, String[] supportedNativeFeatures,
			MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener) {
		this.context = context;
		this.listener = listener;
		view = new MRAIDView(context, baseUrl, html, supportedNativeFeatures, new MRAIDViewListener() {
			@Override
			public void mraidViewLoaded(MRAIDView mraidView, String url) {
				MRAIDInterstitial.this.listener.mraidInterstitialLoaded(MRAIDInterstitial.this, url);
			}

			@Override
			public void mraidViewExpand(MRAIDView mraidView) {
			}

			@Override
			public void mraidViewClose(MRAIDView mraidView) {
				hide();
			}

			@Override
			public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
				return false;
			}
		}, nativeFeatureListener);
	}

	public void show() {
		if (dialog != null) {
			return;
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				hide();
			}
		});
		dialog.show();
		listener.mraidInterstitialShow(this);
	}

	public void hide() {
		Dialog shown = dialog;
		if (shown == null) {
			return;
		}
		dialog = null;
		shown.setOnDismissListener(null);
		shown.dismiss();
		listener.mraidInterstitialHide(this);
		// not from inside the WebView's own callback
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				view.destroy();
			}
		});
	}
}
