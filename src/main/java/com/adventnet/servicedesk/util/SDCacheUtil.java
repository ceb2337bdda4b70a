package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/** The service desk's cache: an entry is dropped when one of the tables it was read from is written. */
public class SDCacheUtil {

	public static Object getFromCache(String key) {
		return CacheManager.getCacheRepository().getFromCache(key, null, false);
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}
}
