/*
 * Keeps bitmaps by id in a WeakHashMap, so an entry can vanish once its key string has no other
 * strong reference. Null or empty ids and null bitmaps are not stored.
 */
package com.dralafen.ibrand;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.WeakHashMap;

public class MemoryCache {
	private static final String TAG = "MemoryCache";
	private WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();

	public Bitmap get(String id) {
		if (id != null) {
			return cache.get(id);
		} else {
			return null;
		}
	}

	public void put(String id, Bitmap bitmap) {
		if (id != null) {
			if (!"".equals(id) && id != null) {
				if (bitmap != null) {
					cache.put(id, bitmap);
					Log.d(TAG, "size of memory cache: " + cache.size());
				}
			}
		}
	}

	public void clear() {
		cache.clear();
	}

}
