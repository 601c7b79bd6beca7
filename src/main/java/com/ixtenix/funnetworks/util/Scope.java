/*
 * Holds bitmaps and image views tied to an activity and releases them on the UI thread when exit
 * is called. BitmapIDScope keeps reference-counted bitmap entries keyed by int id plus a plain
 * bitmap set; its exit drains each entry's count through release, then recycles the plain set.
 * ImageViewIDScope's exit clears the drawable of each tracked view.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scope {
	@SuppressWarnings("unused")
	private static final String className = Scope.class.getName();

	public static class BitmapIDScope {
		private Activity activity;
		private Set<Bitmap> bitmaps = new HashSet<Bitmap>();
		private Map<Integer, BitmapEntry> bitmapEntries = new HashMap<Integer, BitmapEntry>();

		private final class BitmapEntry {
			int refCount;
			Bitmap bitmap;
		}

		public BitmapIDScope(Activity activity) {
			this.activity = activity;
		}

		public synchronized void unloadBitmap(Bitmap bitmap) {
			bitmap.recycle();
		}

		// Drops one reference; recycles the bitmap when none are left. Returns true while references remain.
		public final synchronized boolean release(int id) {
			BitmapEntry entry = bitmapEntries.get(id);
			if (entry == null)
				return false;
			// An entry already at zero is left as is, so extra releases never push the count
			// negative or recycle the bitmap a second time.
			if (entry.refCount == 0)
				return false;
			entry.refCount--;
			if (entry.refCount == 0) {
				if (entry.bitmap == null) {
					return false;
				} else {
					entry.bitmap.recycle();
				}
			} else {
				return true;
			}
			return false;
		}

		public synchronized void exit() {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					// Example: an entry at count 2 returns true (now 1), then recycles at 0 and
					// returns false, which ends the loop; an entry already at 0 returns false at
					// once.
					for (int id : bitmapEntries.keySet()) {
						while (release(id))
							;
					}
					bitmapEntries.clear();
					for (Bitmap bitmap : bitmaps) {
						unloadBitmap(bitmap);
					}
					bitmaps.clear();
				}
			});
		}

	}

	public static class ImageViewIDScope {
		private Activity activity;
		private Set<ImageView> imageViews = new HashSet<ImageView>();

		public ImageViewIDScope(Activity activity) {
			this.activity = activity;
		}

		public synchronized void exit() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					for (ImageView imageView : imageViews) {
						imageView.setImageDrawable(null);
					}
					imageViews.clear();
				}
			});
		}
	}

}
