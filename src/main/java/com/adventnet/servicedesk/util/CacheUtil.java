package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/** Values cached per key and id; a write to one of the tables they depend on drops them. */
public class CacheUtil {

	public static Object getFromCache(String key, Long id) {
		return CacheManager.getCacheRepository().getFromCache(key + ":" + id, null, false);
	}

	public static void addToCache(String key, Long id, Object value, List tables) {
		CacheManager.getCacheRepository().addToCache(key + ":" + id, value, tables);
	}
}
