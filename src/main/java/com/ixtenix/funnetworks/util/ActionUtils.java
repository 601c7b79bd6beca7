package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.springframework.util.Assert;

public class ActionUtils {

	private static final String className = ActionUtils.class.getName();

	/**
	 * Same as openUriWithCallback, but without any callbacks or chooser title.
	 */
	public static ActionOpenType openUri(final Activity activity, final Uri uri) {
		// Passes no callback and requestCode -1, so the view intent gets no extra properties.
		return openUriWithCallback(activity, uri, null, null, -1);
	}

	/**
	 * Handles opening a given link while a progress dialog is shown. A
	 * redirectUrl query parameter is handled first and the link itself is
	 * then called back. Links on the own hosts are followed through their
	 * redirects. Custom schemes:</br>
	 * <li>o7msg - sends the decoded rest of the link as a text message</li>
	 * </br>
	 * <li>o7wardrobe - passes the link to FunNetworks.openItemThroughLink</li>
	 * </br>
	 * <li>o7talkingapp - passes the link to FunNetworks.openTalkingAppLink</li>
	 * </br>
	 * 
	 * Any other link is opened with a view intent.
	 */
	public static ActionOpenType openUriWithCallback(final Activity activity,
			final Uri uri, final IntentCallback intentProp,
			final String chooserTitle, final int requestCode) {
		// The borderless, untitled progress dialog stays up until the queued work settles on one
		// outcome. Every branch below dismisses it before returning.
		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		final ProgressBar pb = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleLarge);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(pb);
		dialog.setCancelable(false);
		// If showing the dialog fails, the link is still handled; only the progress indicator is
		// lost.
		try {
			dialog.show();
		} catch (Exception e) {
		}
		QueueDispatcher.getInstance().post(new Runnable() {
			public void run() {
				// handle a redirectUrl query parameter first
				ActionOpenType status = handleRedirectCallback(activity, uri,
						chooserTitle, requestCode);
				// A redirectUrl that was handled as a custom scheme ends the work here, so the
				// outer link is never opened.
				if (status != ActionOpenType.NORMAL) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					return;
				}

				// follow redirects (on the own hosts only)
				Uri resolvedUri = resolveRedirect(uri, 0);

				status = handleCustomScheme(activity, resolvedUri, chooserTitle,
						requestCode);
				if (status != ActionOpenType.NORMAL) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					return;
				}

				try {
					dialog.dismiss();
				} catch (Exception e) {
				}

				// open standard URI
				Intent intent = new Intent(Intent.ACTION_VIEW, resolvedUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				if (intentProp != null) {
					intentProp.setProperties(intent);
				}
				// If no activity accepts the view intent, a chooser with the given title is
				// tried instead.
				try {
					activity.startActivityForResult(intent, requestCode);
				} catch (Exception e) {
					activity.startActivityForResult(Intent.createChooser(
							intent, chooserTitle), requestCode);
				}
				return;
			}
		});
		return ActionOpenType.NORMAL;
	}

	/**
	 * Follows the Location header of links on the own hosts, at most five
	 * times.
	 * 
	 * @param uri
	 * @return Link determined by the redirect or the same as given. Also
	 *         returns same if url host not in white-list or if it doesn't
	 *         contain valid redirection location.
	 */
	private static Uri resolveRedirect(Uri uri, int counter) {
		// Host match is exact, so subdomains of these hosts are not followed. The marker
		// "o7noredirectinapp" anywhere in the link turns following off.
		if (("apps.vendor.example".equals(uri.getHost())
				|| "apps2.vendor.example".equals(uri.getHost()) || "be.vendor.example"
				.equals(uri.getHost()))
				&& !uri.toString().contains("o7noredirectinapp")) {

			// Caps the chain at five hops. After that the fifth Location is returned as it stands,
			// even if it redirects again.
			if (counter < 5) {
				try {
					// executeGet builds its client with redirects forbidden, so the Location
					// header can be read here instead of being followed.
					Header locationField = RESTClient
							.executeGet(uri.toString()).getFirstHeader("Location");
					if (locationField != null) {
						Uri location = Uri.parse(locationField.getValue());
						return resolveRedirect(location, ++counter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return uri;
	}

	/**
	 * Only the redirectUrl parameter is acted on, and only when it uses a custom scheme. The full
	 * original link is then requested as a callback whatever the status.
	 */
	private static ActionOpenType handleRedirectCallback(Activity activity,
			Uri uri, String chooserTitle, int requestCode) {

		ActionOpenType status = ActionOpenType.NORMAL;
		String newUri = uri.getQueryParameter("redirectUrl");

		if (newUri == null) {
			return status;
		}

		status = handleCustomScheme(activity, Uri.parse(newUri), chooserTitle,
				requestCode);

		String callbackUri = uri.toString();
		// Failures of the callback request are swallowed, so they never change the status.
		try {
			RESTClient.executeGet(callbackUri);
		} catch (Exception e) {
			if (e.getMessage() != null
					&& (e.getMessage().equals("Host name may not be null")
							|| e.getMessage().equals(
									"Scheme 'o7wardrobe' not registered.") || e
							.getMessage().equals(
									"Scheme 'o7talkingapp' not registered."))) {
				// the server answered with a redirect to a custom scheme, so the callback reached it
			} else {
				// the callback to the server failed
			}
		}

		return status;
	}

	private static ActionOpenType handleCustomScheme(final Activity activity,
			final Uri uri, String chooserTitle, int requestCode) {
		ActionOpenType status = ActionOpenType.NORMAL;
		final String uriScheme = uri.getScheme();
		// Scheme matching is case-sensitive. Any other scheme, or none, leaves the link for the
		// normal path.
		if (uriScheme == null
				|| (!uriScheme.equals("o7msg") && !uriScheme
						.equals("o7wardrobe") && !uriScheme
						.equals("o7talkingapp"))) {
			return status;
		}

		final String uriString = uri.toString();

		status = ActionOpenType.NORMAL;
		if (uriScheme.equals("o7msg")) {
			String uriText = uriString.replaceFirst(uriScheme + "://", "");
			uriText = Uri.decode(uriText);
			sendViaTextMessage(activity, uriText, chooserTitle, requestCode);
			status = ActionOpenType.O7MSG;
		} else if (uriScheme.equals("o7wardrobe")) {
			// Both app-link handlers are posted to the UI thread. o7msg instead starts its
			// activity from the calling thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FunNetworks.openItemThroughLink(uriString);
				}
			});
			status = ActionOpenType.O7WARDROBE;
		} else if (uriScheme.equals("o7talkingapp")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FunNetworks.openTalkingAppLink(uriString);
				}
			});
			status = ActionOpenType.O7TALKINGAPP;
		}

		return status;
	}

	public static void sendViaEmail(Activity activity, String email,
			String title, String message, int requestCode) {
		// Subject and body are encoded so that '&' or '?' in them cannot split the query, e.g.
		// "A&B" becomes "A%26B". The address is inserted as given.
		Uri uri = Uri.parse("mailto:" + email + "?subject=" + Uri.encode(title) +"&body=" + Uri.encode(message));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void sendEmailWithFileAttachments(Activity activity,
			String email, String title, String message, String[] filePaths,
			int requestCode) {

		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String file : filePaths) {
			File fileIn = new File(file);
			Uri u = Uri.fromFile(fileIn);
			uris.add(u);
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("text/html");
		activity.startActivityForResult(intent, requestCode);
	}

	public static void sendViaTextMessage(Activity activity, String text,
			String chooserTitle, int requestCode) {
		sendMessage(activity, text, null, "vnd.android-dir/mms-sms",
				chooserTitle, requestCode);
	}

	public static void sendViaVideoMessage(Activity activity, String text,
			Uri videoUri, String videoFormat, String chooserTitle,
			int requestCode) {
		sendMessage(activity, text, videoUri, videoFormat, chooserTitle,
				requestCode);
	}

	// tries several messaging intents in turn, ending with a chooser
	private static void sendMessage(Activity activity, String text,
			Uri videoUri, String videoFormat, String chooserTitle,
			int requestCode) {
		// A null text throws at once, before any intent is tried.
		Assert.notNull(text);
		// Each fallback runs only if starting the previous intent threw. The order is a generic
		// send-message action, the stock MMS composer, a vendor conversation list, then a plain
		// view or send.
		try {
			final Intent intent = new Intent("android.intent.action.SEND_MSG");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setType(videoFormat);
			intent.putExtra("sms_body", text);
			if (videoUri != null)
				intent.putExtra(Intent.EXTRA_STREAM, videoUri);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			try {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setClassName("com.android.mms",
						"com.android.mms.ui.ComposeMessageActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setType(videoFormat);
				intent.putExtra("sms_body", text);
				if (videoUri != null)
					intent.putExtra(Intent.EXTRA_STREAM, videoUri);
				activity.startActivityForResult(intent, requestCode);
			} catch (Exception e2) {
				try {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName("com.sonyericsson.conversations",
							"com.sonyericsson.conversations.ui.ConversationListActivity");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.setType(videoFormat);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					if (videoUri != null)
						intent.putExtra(Intent.EXTRA_STREAM, videoUri);

					activity.startActivityForResult(intent, requestCode);
				} catch (Exception eSEM) {
					try {
						final Intent intent = new Intent();
						if (videoUri != null) {
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_STREAM, videoUri);
						} else {
							intent.setAction(Intent.ACTION_VIEW);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						intent.setType(videoFormat);
						intent.putExtra("sms_body", text);
						activity.startActivityForResult(intent, requestCode);
					} catch (Exception e3) {
						// Last resort: a chooser carrying the text under both extras. It is not
						// guarded, so a failure here reaches the caller.
						final Intent intent = new Intent(Intent.ACTION_SEND);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						intent.setType(videoFormat);
						intent.putExtra("sms_body", text);
						intent.putExtra(Intent.EXTRA_TEXT, text);
						if (videoUri != null)
							intent.putExtra(Intent.EXTRA_STREAM, videoUri);
						activity.startActivityForResult(Intent.createChooser(
								intent, chooserTitle), requestCode);
					}
				}
			}
		}
	}
}
