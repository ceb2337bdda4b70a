// A small stand-in for the maker's persistence framework.
package com.adventnet.persistence.cache;

public final class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() { }

    public static CacheRepository getCacheRepository() { return REPOSITORY; }
}
