// A small stand-in for the maker's persistence framework.
package com.adventnet.persistence;

import java.util.*;

/** One row of a table: column values (names case-insensitive, kept in the order first set) and which were changed. */
public class Row {
    private final String tableName;
    private final List<String> names = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public Row(String tableName) {
        if (tableName == null) throw new IllegalArgumentException("table name is null");
        this.tableName = tableName;
    }

    private static String key(String column) { return column.toUpperCase(Locale.ROOT); }

    public String getTableName() { return tableName; }

    public Object get(String column) { return values.get(key(column)); }

    /** 1-based, in the order the columns were first set. */
    public Object get(int index) { return values.get(key(names.get(index - 1))); }

    /** Sets the value and marks the column changed. */
    public void set(String column, Object value) {
        String k = key(column);
        if (!values.containsKey(k)) names.add(column);
        values.put(k, value);
        changed.add(k);
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null || v instanceof Long) return (Long) v;
        if (v instanceof Number) return ((Number) v).longValue();
        return Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        if (v == null || v instanceof Integer) return (Integer) v;
        if (v instanceof Number) return ((Number) v).intValue();
        return Integer.valueOf(v.toString().trim());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    /** A Boolean's value, or whether the value reads "true"; false for null. */
    public boolean getBoolean(String column) {
        Object v = get(column);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && "true".equalsIgnoreCase(v.toString().trim());
    }

    /** The column names as first set. */
    public List<String> getColumns() { return new ArrayList<>(names); }

    /** The names of the columns set since the row was read or last written. */
    public List<String> getChangedColumns() {
        List<String> out = new ArrayList<>();
        for (String n : names) if (changed.contains(key(n))) out.add(n);
        return out;
    }

    void clearChanges() { changed.clear(); }

    /** A copy of the values, with the same changed columns. */
    @Override public Row clone() {
        Row r = new Row(tableName);
        r.names.addAll(names);
        r.values.putAll(values);
        r.changed.addAll(changed);
        return r;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append('{');
        for (int i = 0; i < names.size(); i++) sb.append(i == 0 ? "" : ", ").append(names.get(i)).append('=').append(values.get(key(names.get(i))));
        return sb.append('}').toString();
    }
}
