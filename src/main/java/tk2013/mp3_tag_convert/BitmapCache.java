/*
 * Keeps decoded artwork in one process-wide map from file path to bitmap. Each accessor is
 * synchronized on the class, so any thread may get, put or remove entries.
 */
package tk2013.mp3_tag_convert;

import android.graphics.Bitmap;

import java.util.HashMap;

/** Track artwork already decoded, by file path. */
public class BitmapCache {
	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap get(String path) {
		return cache.get(path);
	}

	public static synchronized void put(String path, Bitmap bitmap) {
		cache.put(path, bitmap);
	}

	public static synchronized void remove(String path) {
		cache.remove(path);
	}
}
