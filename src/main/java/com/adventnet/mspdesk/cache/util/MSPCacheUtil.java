package com.adventnet.mspdesk.cache.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/** Values cached by key; a write to one of the tables a value depends on drops it. */
public class MSPCacheUtil {

	/** The cached value, or null. */
	public static Object getFromCache(String key, List<String> tables, boolean flag) {
		return CacheManager.getCacheRepository().getFromCache(key, tables, flag);
	}

	public static void addToCache(String key, Object value, List<String> tables) {
		CacheManager.getCacheRepository().addToCache(key, value, tables);
	}

	/** The value cached under the key, or null. */
	public static Object getFromCache(String key) {
		return getFromCache(key, null, false);
	}
}
