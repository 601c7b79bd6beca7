/*
 * Runs ad-supplied HTML in an off-screen WebView built on the main thread and exposes a Java
 * object to its script under the name "o7s2s", through which the script reads device, app and
 * ad-slot data and makes HTTP requests. Each get or post from script runs on the interface's own
 * background HandlerThread and always pushes three strings (status line, headers, body, with
 * "O7ERROR" filling any that were skipped) onto a shared queue. It then calls the named JavaScript
 * callback on the main thread, which pulls those strings back with getResult. Script ends the
 * session with finish, which tears down the WebView and worker thread after a delay.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.util.Util;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import o7.org.torroza.sourcekit.mraid.internal.MRAIDHtmlProcessor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class S2SProtocol {

	/**
	 * Main-looper handler shared by every interface; WebView creation, loadUrl callbacks and
	 * teardown are all posted here so the view is only touched on the main thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Built on the application context so the view holds no Activity reference; JavaScript is
	 * enabled because the ad logic runs entirely as script.
	 */
	private static class S2SWebView extends WebView {

		public S2SWebView(Context context) {
			super(context.getApplicationContext());

			getSettings().setJavaScriptEnabled(true);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			new StringBuilder("finalize = ").append(this);
		}
	}
	
	/**
	 * Ad slot and screen metrics that JSInterface forwards unchanged through adWidth, adHeight,
	 * screenWidth, screenHeight and dpi.
	 */
	public interface JSCallback {
		
		int getAdWidth();

		int getAdHeight();
		
		int getScreenWidth();
		
		int getScreenHeight();
		
		float getDPI();
	}

	/**
	 * Returns at once; all the work happens later on the main thread, where a fresh WebView is
	 * created per call and paired with the given interface.
	 */
	public static void execJS(final Context context, final String html,
			final JSInterface jsInterface) {

		handler.post(new Runnable() {
			public void run() {
				final S2SWebView wv = new S2SWebView(context);
				new StringBuilder("new wv = ").append(wv);

				wv.setWebViewClient(new WebViewClient() {
					// Returning true cancels every navigation the page attempts, so ad links and
					// redirects never leave this hidden view.
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						new StringBuilder("shouldOverrideUrlLoading = ").append(url);

						return true;
					}
				});

				// setup must run before any HTML loads, so that userAgent is already set when
				// script first calls get, post or getUserAgent.
				wv.addJavascriptInterface(jsInterface.setup(wv), "o7s2s");
				wv.loadData("", "text/html", null);
				wv.loadDataWithBaseURL("fake://", html, "text/html","utf-8", "");
			}
		});
	}


	/**
	 * One instance serves one WebView; it owns a result queue and a worker thread, and subclasses
	 * supply the ad-specific callbacks getParams, loadAd, the tracker setters and fail.
	 */
	public static abstract class JSInterface {

		private static final int S2S_VERSION = 4;
		private static final List<String> TELEPHONY_INFO = Arrays.asList("getNetworkCountryIso", "getSimCountryIso",
				"getNetworkOperator", "getSimOperator");
		private static final String AGE_GATE_PREFS = "com.ixtenix.agegate";
		private static final String AGE_GATE_KEY = "ageGateResponse";
		
		/**
		 * FIFO of response strings, written by the worker thread and read by the JavaScript bridge
		 * thread, so every access synchronizes on this object.
		 */
		private Queue<String> results = new LinkedList<String>();
		
		protected String userAgent;
		private WebView wv;
		
		protected Handler qhandler;
		protected Handler handler;
		
		private JSCallback adProvider;
		
		/**
		 * Started in the constructor and quit only by finish, so the worker thread lives until
		 * script calls finish.
		 */
		private HandlerThread handlerThread;

		public JSInterface(JSCallback adProvider) {
			this.adProvider = adProvider;
			handler = S2SProtocol.handler;
			handlerThread = new HandlerThread("s2sq-"+hashCode());
			handlerThread.start();
			qhandler = new Handler(handlerThread.getLooper());
		}

		public JSInterface setup(WebView wv) {
			this.wv = wv;
			userAgent = wv.getSettings().getUserAgentString();
			return this;
		}

		protected void destroy() {
			
		}
		
		@JavascriptInterface
		public abstract String getParams();

		@JavascriptInterface
		public abstract void loadAd(String ad);

		@JavascriptInterface
		public abstract void setClickTrackers(String[] trackers);

		@JavascriptInterface
		public abstract void setImpressionTrackers(String[] trackers);

		@JavascriptInterface
		public abstract void fail();

		/**
		 * Waits 3000 ms on the main thread, then destroys the WebView, quits the worker thread and
		 * calls the destroy hook; the isAlive check lets a later finish that sees the thread
		 * already stopped skip the teardown.
		 */
		@JavascriptInterface
		public void finish() {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (handlerThread.isAlive()) {
						new StringBuilder("destroy = ").append(wv);

						wv.destroy();
						handlerThread.quit();
						
						destroy();
					}
				}
			}, 3000);
		}

		@JavascriptInterface
		public String getDeviceID() {
			String id = getAAID();
			if (id == null || id.length() == 0) {
				id = Util.getUniqueUserID(AdManager.getAdManagerCallback().getActivity());
			}

			new StringBuilder("getDeviceID = ").append(id);

			return id;
		}

		@JavascriptInterface
		public String getIPAddress() {
			String ip = Util.getIpAddress();

			new StringBuilder("ip = ").append(ip);

			return ip;
		}

		@JavascriptInterface
		public String urlEncode(String url) {
			// Uses the one-argument URLEncoder.encode, so "a b&c" becomes "a+b%26c"; a null input
			// is returned as null instead of encoded.
			return url != null ? URLEncoder.encode(url) : null;
		}

		@JavascriptInterface
		public String getUserAgent() {
			new StringBuilder("userAgent = ").append(userAgent);

			return urlEncode(userAgent);
		}

		@JavascriptInterface
		public String getUserAgentUnencoded() {
			new StringBuilder("userAgent = ").append(userAgent);

			return userAgent;
		}

		@JavascriptInterface
		public boolean isTestMode() {
			boolean testMode = AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();

			new StringBuilder("testMode = ").append(testMode);

			return testMode;
		}

		@JavascriptInterface
		public String getPackageName() {
			String packageName = AdManager.getAdManagerCallback().getActivity().getPackageName();

			new StringBuilder("package = ").append(packageName);

			return packageName;
		}

		@JavascriptInterface
		public String getCountryCode() {
			String cc = Util.getCountryCode(AdManager.getAdManagerCallback().getActivity());

			new StringBuilder("cc = ").append(cc);

			return cc;
		}

		@JavascriptInterface
		public String getSIMOperator() {
			String opr = Util.getSimOperator(AdManager.getAdManagerCallback().getActivity());

			new StringBuilder("SIM operator = ").append(opr);

			return opr;
		}

		@JavascriptInterface
		public String getNetworkOperator() {
			String opr = Util.getNetworkOperator(AdManager.getAdManagerCallback().getActivity());

			new StringBuilder("Net operator = ").append(opr);

			return opr;
		}

		@JavascriptInterface
		public String getConnTypeName() {
			String connTypeName = Util.getConnectionTypeName(AdManager.getAdManagerCallback().getActivity());

			new StringBuilder("getConnTypeName = ").append(connTypeName);

			return connTypeName;
		}

		@JavascriptInterface
		public String getConnSubtypeName() {
			String connSubTypeName = Util.getConnectionSubtypeName(AdManager.getAdManagerCallback().getActivity());

			new StringBuilder("getConnSubtypeName = ").append(connSubTypeName);

			return connSubTypeName;
		}

		/**
		 * True only when the ad info is usable and limit-ad-tracking is off; either condition
		 * failing gives false.
		 */
		@JavascriptInterface
		public boolean canTrackUser() {
			boolean canTrack = false;

			AdManager.getAdManagerCallback().getAdManager();
			O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
			canTrack = (adInfo.canUse && !adInfo.isLAT);

			new StringBuilder("canTrackUser = ").append(canTrack);

			return canTrack;
		}

		@JavascriptInterface
		public int adWidth() {
			return adProvider.getAdWidth();
		}

		@JavascriptInterface
		public int adHeight() {
			return adProvider.getAdHeight();
		}

		@JavascriptInterface
		public int screenWidth() {
			return adProvider.getScreenWidth();
		}

		@JavascriptInterface
		public int screenHeight() {
			return adProvider.getScreenHeight();
		}

		@JavascriptInterface
		public float dpi() {
			return adProvider.getDPI();
		}

		@JavascriptInterface
		public void jsLog(String msg) {
			int max = 100;
			// Splits the message into 100-character chunks, clamping the last end index to the
			// length; a 250-character message yields 0–100, 100–200 and 200–250.
			for (int i = 0; i < msg.length(); i += max) {
				new StringBuilder("==JSLOG== ").append(msg.substring(i, i + max < msg.length() ? i + max: msg.length()));
			}
		}

		@JavascriptInterface
		public String getLocale() {
			return Locale.getDefault().toString();
		}

		@JavascriptInterface
		public boolean isCoppaCompliant() {
			return AdManager.getAdManagerCallback().getAdManager().useCMAds();
		}

		@JavascriptInterface
		public String getAndroidID() {
			String id = Util.getAndroidId(AdManager.getAdManagerCallback().getActivity());

			// Left-pads with zeros to 16 characters, so "abc123" becomes ten zeros followed by
			// "abc123"; longer IDs and null pass through unchanged.
			while (id != null && id.length() < 16) {
				id = "0" + id;
			}

			return id;
		}

		@JavascriptInterface
		public String SHA1(String src) {
			return Util.calculateHash(src);
		}

		/**
		 * Resolves the host on a separate thread and waits at most AD_REFRESH_TIMEOUT ms; if no
		 * address arrived by then, or the lookup threw, UnknownHostException is raised so a slow
		 * DNS lookup can't hold the request queue past that wait.
		 */
		private void checkHostName(HttpUriRequest request) throws UnknownHostException {
			final String host = request.getURI().getHost();
			class HostNameLookup extends Thread {
				InetAddress addr;

				public void run() {
					try {
						new StringBuilder("host = ").append(host);

						addr = InetAddress.getByName(host);
						new StringBuilder("addr = ").append(addr);

					} catch (Exception e) {
					}
				}
			};

			HostNameLookup hl = new HostNameLookup();
			hl.start();
			try {
				hl.join((int)AdManager.AD_REFRESH_TIMEOUT);
			} catch (InterruptedException e1) {
			}

			if (hl.addr == null)
				throw new UnknownHostException(host);
		}

		/**
		 * Returns to script immediately; the request runs on qhandler, so requests from one
		 * WebView run one at a time in the order script issued them.
		 */
		@JavascriptInterface
		public void get(final String url, final String nextFunction) {
			// Counts how many of the three result slots were filled, so the finally block can pad
			// the rest.
			class GetCounter {
				int nResults = 0;
				int expectedResults = 3;
			}

			new StringBuilder("get, nextFunction = ").append(nextFunction);
			new StringBuilder("get, url = ").append(url);

			final GetCounter c = new GetCounter();

			qhandler.post(new Runnable() {
				public void run() {
					HttpClient client = new DefaultHttpClient();
					try {
						HttpParams params = client.getParams();
						params.setParameter(CoreProtocolPNames.USER_AGENT,
								userAgent);

						new StringBuilder("get, ua = ").append(userAgent);

						HttpConnectionParams.setConnectionTimeout(params, (int)AdManager.AD_REFRESH_TIMEOUT);
						HttpConnectionParams.setSoTimeout(params, (int)AdManager.AD_REFRESH_TIMEOUT);

						HttpGet request = new HttpGet(url);
						checkHostName(request);

						HttpResponse response = client.execute(request);
						StatusLine statusLine = response.getStatusLine();
						new StringBuilder("statusLine = ").append(statusLine);

						// Results are queued as status line, then headers, then body; script must
						// call getResult three times in that order after the callback fires.
						synchronized (results) {
							results.offer(statusLine.toString());
							c.nResults++;
						}

						// For a non-200 reply only the status line is queued; for a 404 the queue
						// receives "HTTP/1.1 404 Not Found", then two "O7ERROR" entries from the
						// padding below.
						if (statusLine.getStatusCode() != 200) {
							return;
						}

						HttpEntity entity = response.getEntity();
						if (entity == null) {
							return;
						}

						Header[] headers = response.getAllHeaders();
						new StringBuilder("headers = ").append(Arrays.asList(headers));

						synchronized (results) {
							results.offer(Arrays.asList(headers).toString());
							c.nResults++;
						}

						try {
							String content = EntityUtils.toString(entity, "UTF-8");
							new StringBuilder("content = ").append(content);

							synchronized (results) {
								results.offer(content);
								c.nResults++;
							}

						} finally {
							// Releases the response stream even when reading the body as UTF-8
							// throws.
							entity.consumeContent();
						}

					} catch (Exception e) {
						new StringBuilder().append(e);

					} finally {
						// if exception occurred and we skipped some callbacks
						synchronized (results) {
							// Pads to exactly three entries whatever path ended the request, so
							// the script's three reads stay aligned with the three slots of this
							// request and never consume those of the next.
							for (int i = c.nResults; i < c.expectedResults; i++) {
								results.offer("O7ERROR");
							}
						}

						// Each call builds its own client, so its connection manager is shut down
						// here once the results are queued.
						client.getConnectionManager().shutdown();

						// The callback runs only after the results are queued; if loadUrl throws,
						// for example on an already destroyed view, the session is failed and
						// finished.
						handler.post(new Runnable() {
							public void run() {
								try {
									new StringBuilder("+ loadUrl = ").append(wv);

									wv.loadUrl("javascript:" + nextFunction + "();");
								} catch (Throwable t) {
									fail();
									finish();
								}
							} 
						});
					}
				}
			});
		}

		@JavascriptInterface
		public void post(final String url, final String[] headers,
				final String body, final String nextFunction) {

			class PostCounter {
				int nResults = 0;
				int expectedResults = 3;
			}

			new StringBuilder("post, nextFunction = ").append(nextFunction);
			new StringBuilder("post, url = ").append(url);
			new StringBuilder("post, headers = ").append(Arrays.asList(headers));
			new StringBuilder("post, body = ").append(body);

			final PostCounter c = new PostCounter();

			qhandler.post(new Runnable() {
				public void run() {
					HttpClient client = new DefaultHttpClient();
					try {
						HttpParams params = client.getParams();
						params.setParameter(CoreProtocolPNames.USER_AGENT,
								userAgent);

						new StringBuilder("post, ua = ").append(userAgent);

						HttpConnectionParams.setConnectionTimeout(params, (int)AdManager.AD_REFRESH_TIMEOUT);
						HttpConnectionParams.setSoTimeout(params, (int)AdManager.AD_REFRESH_TIMEOUT);

						HttpPost request = new HttpPost(url);
						checkHostName(request);

						// Headers arrive as flat name/value pairs;
						// ["Content-Type","application/json"] sets one header, while an empty or
						// odd-length array sets none at all.
						if (headers.length > 0 && headers.length % 2 == 0) {
							for (int i = 0; i < headers.length; i += 2) {
								request.setHeader(headers[i], headers[i + 1]);
							}
						}

						StringEntity post = new StringEntity(body, "UTF-8");
						request.setEntity(post);

						HttpResponse response = client.execute(request);
						StatusLine statusLine = response.getStatusLine();
						new StringBuilder("statusLine = ").append(statusLine);

						synchronized (results) {
							results.offer(statusLine.toString());
							c.nResults++;
						}
						
						// Non-200 responses are only processed further in debug mode
						if (statusLine.getStatusCode() != 200 && !AdManager.getAdManagerCallback().isInDebugMode())
							return;

						// Unlike get, a non-200 reply in debug mode reaches this point and queues
						// its headers and body as well.
						HttpEntity entity = response.getEntity();
						if (entity == null)
							return;

						Header[] responseHeaders = response.getAllHeaders();
						new StringBuilder("headers = ").append(Arrays.asList(responseHeaders));

						synchronized (results) {
							results.offer(Arrays.asList(responseHeaders).toString());
							c.nResults++;
						}

						try {
							String content = EntityUtils.toString(entity, "UTF-8");
							new StringBuilder("content = ").append(content);

							synchronized (results) {
								results.offer(content);
								c.nResults++;
							}

						} finally {
							entity.consumeContent();
						}

					} catch (Exception e) {
						new StringBuilder().append(e);

					} finally {
						// if exception occurred and we skipped some callbacks
						synchronized (results) {
							// Same padding rule as get: the script always receives three entries
							// per post.
							for (int i = c.nResults; i < c.expectedResults; i++) {
								results.offer("O7ERROR");
							}
						}

						client.getConnectionManager().shutdown();

						handler.post(new Runnable() {
							public void run() {
								try {
									wv.loadUrl("javascript:" + nextFunction + "();");
								} catch (Throwable t) {
									fail();
									finish();
								}
							} 
						});
					}
				}
			});
		}

		/**
		 * Removes and returns the oldest queued string, or null when the queue is empty, for
		 * example if script reads more than three times per request.
		 */
		@JavascriptInterface
		public String getResult() {
			String nextResult = null;
			synchronized (results) {
				new StringBuilder("getResult, results = ").append(results);

				nextResult = results.isEmpty() ? null : results.poll();
			}

			return nextResult;
		}

		/**
		 * Reads a static field by reflection from "android.os.Build" plus the given suffix: ("",
		 * "MODEL") reads Build.MODEL and ("$VERSION", "SDK_INT") reads Build.VERSION.SDK_INT; any
		 * failure, including a null value, returns null.
		 */
		@JavascriptInterface
		public String getBuildInfo(String infoClassName, String property) {
			String info = null;
			try {
				info = Class.forName("android.os.Build" + infoClassName)
						.getDeclaredField(property).get(null).toString();
			} catch (Throwable t) {
				new StringBuilder().append(t);
			}
			return info;
		}

		@JavascriptInterface
		public String getTelephonyInfo(String infoMethodName) {
			String invokeRet = null;
			
			// only what the country and operator calls above hand out anyway
			if (!TELEPHONY_INFO.contains(infoMethodName))
				return null;

			try
			{
				TelephonyManager tm = (TelephonyManager)AdManager.getAdManagerCallback().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				// Passing null for the parameter types and arguments selects and calls the
				// no-argument method; a null return makes toString throw, which the catch turns
				// into a null result.
				invokeRet = tm.getClass().getDeclaredMethod(infoMethodName, null).invoke(tm, null).toString();
			}
			catch (Throwable t)
			{
				new StringBuilder().append(t);
			}
				
			return invokeRet;
		}

		@JavascriptInterface
		public String getJSONData(String json) {
			String jsonOut = null;
			try {
				// Any exception from Util.loadData is swallowed and reported to script as null.
				jsonOut = Util.loadData(AdManager.getAdManagerCallback().getActivity(), json);
			} catch (Exception e) {
			}

			return jsonOut;
		}

		/**
		 * Serializes latitude and longitude, narrowed to float, together with accuracy into JSON
		 * through Util.toJson; returns null when no location is known or serialization throws.
		 */
		@JavascriptInterface
		public String getLocation() {
			String loc = null;
			Location location = AdManager.getAdManagerCallback().getAdManager().getLocation();

			new StringBuilder("location = ").append(location);

			if (location != null) {
				try {
					final Location theLocation = location;

					class LocationInfo {
						public float lat = (float) theLocation.getLatitude();
						public float lon = (float) theLocation.getLongitude();
						public float acc = theLocation.getAccuracy();
					};

					loc = Util.toJson(new LocationInfo());

				} catch (Throwable e) {
					loc = null;
				}
			}

			return loc;
		}

		@JavascriptInterface
		public int getVersion() {
			return S2S_VERSION;
		}

		@JavascriptInterface
		public String getPref(String prefsName, String key) {
			// only the age gate's answer, which the ad stack keeps for the ad networks
			if (!AGE_GATE_PREFS.equals(prefsName) || !AGE_GATE_KEY.equals(key))
				return null;
			// Mode 0 is the private mode; the value is read through getAll, so any stored type
			// comes back as its toString form.
			SharedPreferences prefs = AdManager.getAdManagerCallback().getActivity().getSharedPreferences(prefsName, 0);
			Map<String, ?> map = prefs.getAll();
			Object value = map.get(key);
			return value != null ? value.toString() : null;
		}

		/**
		 * Returns "" rather than null when the advertising info is marked unusable; getDeviceID
		 * depends on this to trigger its fallback.
		 */
		@JavascriptInterface
		public String getAAID() {
			String s = "";
			
			AdManager.getAdManagerCallback().getAdManager();
			O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
			if (adInfo.canUse)
				s = adInfo.ID;

			new StringBuilder("getIDFA = ").append(s);

			return s;
		}
		
		@JavascriptInterface
		public String processHtml(String mraid) {
			return MRAIDHtmlProcessor.a(mraid);
		}

	}
}
