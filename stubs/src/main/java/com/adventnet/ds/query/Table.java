// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {
    private final String name;

    public Table(String name) {
        if (name == null) throw new IllegalArgumentException("table name is null");
        this.name = name;
    }

    public static Table getTable(String name) { return new Table(name); }

    public String getTableName() { return name; }

    @Override public boolean equals(Object o) { return o instanceof Table && ((Table) o).name.equalsIgnoreCase(name); }

    @Override public int hashCode() { return name.toUpperCase(Locale.ROOT).hashCode(); }

    @Override public String toString() { return name; }
}
