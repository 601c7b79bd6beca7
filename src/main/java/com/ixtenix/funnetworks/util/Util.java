package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the services library: stored data, hashing, device and network state.
 */
public class Util {

	private static final ObjectMapper mapper = new ObjectMapper().configure(
			DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	// --- stored data (the app's private files)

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

	// --- hashing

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

	// --- device and network

	/** The device's main ABI, e.g. arm64-v8a. */
	public static String getCpuInfo() {
		return Build.SUPPORTED_ABIS[0];
	}

	/** The number of processors. */
	public static String getCpuDetails() {
		return String.valueOf(Runtime.getRuntime().availableProcessors());
	}

	/** Whether the device can send text messages. */
	public static boolean isO7MsgEnabled(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
