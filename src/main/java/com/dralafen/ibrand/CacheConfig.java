/*
 * Constants and mutable state for caching; Buffer receives the text FileCache.getFile decodes.
 */
package com.dralafen.ibrand;

public class CacheConfig {

	public static final String CACHE_DIR = "ibrand/json";
	public static String Buffer = "";

}
