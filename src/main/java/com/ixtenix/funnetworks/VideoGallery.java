package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The video sharing gallery's data: its page, named in the grid as videoGalleryHtmlUrl (a zip of
 * the page is downloaded and unpacked here, any other page is shown from the server), and its video
 * list, kept as the stored "videoLists".
 */
public class VideoGallery {

	public final Activity context;

	public VideoGallery(Activity context) {
		this.context = context;
	}

	public static boolean isEnabled() {
		return FunNetworks.isVideoSharingGallery();
	}

	/** The unpacked page's folder. */
	public static File getPageFolder(Context context) {
		return new File(Util.getStorageDir(context), "videogallery");
	}

	/**
	 * Whether the gallery page is ready, downloading and unpacking a zipped page that is missing,
	 * outdated or forced.
	 */
	public static boolean checkVideoGalleryZIP(Context context, boolean force) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String url = prefs.getString("videoGalleryHtmlUrl", null);
		if (url == null) {
			return false;
		}
		if (!url.split("\\?")[0].endsWith(".zip")) {
			return true;
		}
		File folder = getPageFolder(context);
		File index = new File(folder, "index.html");
		if (!force && index.exists() && url.equals(prefs.getString("videoGalleryZipUrl", null))) {
			return true;
		}
		File zip = new File(Util.getStorageDir(context), "videogallery.zip");
		if (SoftNewsManager.downloadFile(url, zip) != 200) {
			return false;
		}
		SoftNewsManager.deltree(folder);
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					File file = new File(folder, Util.sanitizePath(entry.getName()));
					if (!entry.isDirectory()) {
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						in.transferTo(out);
						out.close();
					}
				}
			} finally {
				in.close();
				zip.delete();
			}
		} catch (IOException e) {
			return false;
		}
		prefs.edit().putString("videoGalleryZipUrl", url).commit();
		return index.exists();
	}

	/** Whether the video list is stored, downloading it from the gallery server when missing or forced. */
	public boolean checkVideoGalleryJSON(boolean force) {
		if (!force && Util.hasData(context, "videoLists")) {
			return true;
		}
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		try {
			String list = RESTClient.requestText(FunNetworks.buildVideoGalleryUrl(context,
					FunNetworks.isUseApps2(context), prefs.getLong("prefs_vgTs", 0L)), null);
			Util.storeData(context, "videoLists", list);
			prefs.edit().putLong("prefs_vgTs", System.currentTimeMillis()).commit();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Checks the page and the list again off the UI thread. */
	public void refresh(final boolean force) {
		new Thread(VideoGallery.class.getSimpleName()) {
			@Override
			public void run() {
				checkVideoGalleryZIP(context, force);
				checkVideoGalleryJSON(force);
			}
		}.start();
	}
}
