// A small stand-in for the maker's persistence framework.
package com.adventnet.persistence.cache;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Cached values by key, each tied to the tables it was read from (names case-insensitive). Thread-safe. */
public class CacheRepository {
    private record Entry(Object value, Set<String> tables) { }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    CacheRepository() {
    }

    private static Set<String> names(List<?> tables) {
        Set<String> out = new HashSet<>();
        if (tables != null) for (Object t : tables) if (t != null) out.add(t.toString().toUpperCase(Locale.ROOT));
        return out;
    }

    /** The cached value, or null on a miss; the table list and flag are not needed to find it. */
    public Object getFromCache(String key, List<?> tables, boolean flag) {
        Entry e = key == null ? null : entries.get(key);
        return e == null ? null : e.value();
    }

    /** A null value removes the key. */
    public void addToCache(String key, Object value, List<?> tables) {
        if (key == null) return;
        if (value == null) entries.remove(key);
        else entries.put(key, new Entry(value, names(tables)));
    }

    /** Drops every entry tied to any of the tables. */
    public void removeCachedData(List<?> tables) {
        Set<String> drop = names(tables);
        entries.values().removeIf(e -> e.tables().stream().anyMatch(drop::contains));
    }
}
