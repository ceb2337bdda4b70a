// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column col, boolean ascending) {
        this.column = col;
        this.ascending = ascending;
    }

    public Column getColumn() { return column; }

    public boolean isAscending() { return ascending; }
}
