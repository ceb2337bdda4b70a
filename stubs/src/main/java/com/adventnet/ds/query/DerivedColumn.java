// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

/** A sub-select, used as the value of an IN / NOT IN criteria. */
public class DerivedColumn {
    private final String alias;
    private final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        if (subQuery == null) throw new IllegalArgumentException("sub-query is null");
        this.alias = alias;
        this.subQuery = subQuery;
    }

    public String getColumnAlias() { return alias; }

    public SelectQuery getSubQuery() { return subQuery; }
}
