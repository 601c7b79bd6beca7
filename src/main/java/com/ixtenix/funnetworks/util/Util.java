package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7Dialog;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.UUID;

/**
 * Helpers shared by the services library: stored data, cached downloads, ids and hashing, device
 * and network state, threads.
 */
public class Util {

	private static final ObjectMapper mapper = new ObjectMapper().configure(
			DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static String cachedUserID;

	// --- stored data (the app's private files)

	/** The text stored under the name, or null when nothing is stored. */
	public static String loadData(Context context, String name) throws IOException {
		InputStream in;
		try {
			in = context.openFileInput(name);
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static void storeData(Context context, String name, String data) throws IOException {
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static boolean hasData(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	public static void removeData(Context context, String name) {
		context.deleteFile(name);
	}

	/**
	 * Reads a stored file into an object of the given type; fields the type lacks are skipped.
	 * Throws FileNotFoundException when nothing is stored under the name.
	 */
	public static <T> T readJsonObject(Context context, String name, Class<T> type) throws IOException {
		InputStream in = context.openFileInput(name);
		try {
			return mapper.readValue(in, type);
		} finally {
			in.close();
		}
	}

	/** Stores the object as JSON under the name. */
	public static void ObjToJSON(Context context, String name, Object object) throws IOException {
		storeData(context, name, toJson(object));
	}

	/** The object as JSON text. */
	public static String toJson(Object object) throws IOException {
		return mapper.writeValueAsString(object);
	}

	/** The whole stream as UTF-8 text. */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** A reader of the app's asset at the path. */
	public static Reader openAsset(String assetPath, Context context) throws IOException {
		return new InputStreamReader(context.getAssets().open(assetPath), "UTF-8");
	}

	// --- downloaded files, cached among the app's files under a name made from their URL

	/** A flat file name for the URL. */
	public static String toFileName(String url) {
		return calculateHash(url);
	}

	public static File getCachedFile(Context context, URL url) {
		File file = context.getFileStreamPath(toFileName(url.toString()));
		return file.exists() ? file : null;
	}

	/** Downloads the URL into the cache; null when the download fails. */
	public static File downloadToCache(Context context, URL url) {
		File file = context.getFileStreamPath(toFileName(url.toString()));
		File part = new File(file.getPath() + ".part");
		try {
			InputStream in = url.openStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					in.transferTo(out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return part.renameTo(file) ? file : null;
		} catch (IOException e) {
			part.delete();
			return null;
		}
	}

	public static Drawable getCachedDrawable(Context context, URL url) {
		File file = getCachedFile(context, url);
		if (file == null) {
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), file.getPath());
		return drawable.getBitmap() != null ? drawable : null;
	}

	/** The folder for the app's larger downloads: external storage when there is one. */
	public static File getStorageDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	/** A zip entry's path without "..", "." or leading slashes, so it stays inside its folder. */
	public static String sanitizePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (!part.isEmpty() && !part.equals(".") && !part.equals("..")) {
				sb.append(sb.length() > 0 ? "/" : "").append(part);
			}
		}
		return sb.toString();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// --- ids and hashing

	/** The id of this user: the one the server assigned, else one made on first use and kept. */
	public static synchronized String getUniqueUserID(Context context) {
		if (cachedUserID == null) {
			SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			cachedUserID = prefs.getString("generatedUdid", null);
			if (cachedUserID == null) {
				cachedUserID = prefs.getString("udid", UUID.randomUUID().toString());
				prefs.edit().putString("udid", cachedUserID).commit();
			}
		}
		return cachedUserID;
	}

	/** Forgets the id, so the next getUniqueUserID reads it again. */
	public static synchronized void clearCachedDIDs() {
		cachedUserID = null;
	}

	/** SHA-1 of the text as lower-case hex. */
	public static String calculateHash(String text) {
		try {
			return toHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The salt of the stored data's integrity hashes: the app's own, or also this user's. */
	public static String getIntegritySalt(Context context, boolean perUser) {
		return calculateHash(context.getPackageName() + (perUser ? getUniqueUserID(context) : ""));
	}

	/** The services library's preferences. */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	// --- app and device

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		if (packageName == null || packageName.equals("")) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The friendIds of the stored grid's app groups that are installed, comma separated. */
	public static String getInstalledApps(Context context, String gridData) {
		StringBuilder sb = new StringBuilder();
		if (gridData != null) {
			try {
				JSONArray groups = new JSONArray(gridData);
				for (int i = 0; i < groups.length(); i++) {
					JSONArray items = RESTClient.optJsonArray(groups.getJSONObject(i), "appGroupItems");
					for (int j = 0; j < items.length(); j++) {
						String friendId = items.getJSONObject(j).optString("friendId");
						if (isAppInstalled(context, friendId)) {
							sb.append(sb.length() > 0 ? "," : "").append(friendId);
						}
					}
				}
			} catch (JSONException e) {
			}
		}
		return sb.toString();
	}

	/** The app market that installed the app, or "" when unknown. */
	public static String buildAmParam(Context context) {
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return installer != null ? installer : "";
	}

	/** The device's main ABI, e.g. arm64-v8a. */
	public static String getCpuInfo() {
		return Build.SUPPORTED_ABIS[0];
	}

	/** The number of processors. */
	public static String getCpuDetails() {
		return String.valueOf(Runtime.getRuntime().availableProcessors());
	}

	/** The device's Android id. */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The country of the mobile network, or of the SIM when there is no network. */
	public static String getCountryCode(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephony.getNetworkCountryIso();
		return country == null || country.isEmpty() ? telephony.getSimCountryIso() : country;
	}

	/** The SIM's operator (its MCC and MNC). */
	public static String getSimOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	/** The mobile network's operator (its MCC and MNC). */
	public static String getNetworkOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
	}

	/** The name of the active connection's type, e.g. WIFI or MOBILE; null when offline. */
	public static String getConnectionTypeName(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null ? info.getTypeName() : null;
	}

	/** The name of the active connection's subtype, e.g. LTE; null when offline. */
	public static String getConnectionSubtypeName(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null ? info.getSubtypeName() : null;
	}

	/** The device's IP address on its network, or null when it has none. */
	public static String getIpAddress() {
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(network.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return null;
	}

	/** Whether the device can send text messages. */
	public static boolean isO7MsgEnabled(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	// --- UI

	/** The font at the asset path, or null for an empty path. */
	public static Typeface loadTypeface(String assetPath, AssetManager assets) {
		return assetPath.equals("") ? null : Typeface.createFromAsset(assets, assetPath);
	}

	/** The drawable drawn on a bitmap of its own size (1 x 1 when it has none). */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** Shows a message in an O7 dialog with an OK button; titleRes 0 shows no title. */
	public static void showDialog(Activity activity, int titleRes, int messageRes) {
		final O7AlertDialogView view = (O7AlertDialogView) activity.getLayoutInflater().inflate(R.layout.o7_dialog_alert, null);
		if (titleRes != 0) {
			view.setTitle(titleRes);
		}
		view.setMessage(messageRes);
		view.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
			@Override
			public void onPositiveButton(Dialog dialog) {
				dialog.dismiss();
			}
		});
		O7Dialog dialog = new O7Dialog(view);
		view.init(dialog);
		dialog.show();
	}

	// --- network

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// --- threads

	public static boolean isOnUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void ensureUiThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Not on the UI thread");
		}
	}

	public static void ensureNotUiThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("On the UI thread");
		}
	}
}
