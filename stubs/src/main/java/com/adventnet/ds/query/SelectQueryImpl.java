// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

import java.util.*;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private int startIndex = 1, count = -1;

    public SelectQueryImpl(Table baseTable) {
        if (baseTable == null) throw new IllegalArgumentException("base table is null");
        this.baseTable = baseTable;
    }

    public void addJoin(Join join) { joins.add(join); }

    public void addSelectColumn(Column column) { selectColumns.add(column); }

    public void addSelectColumns(List<Column> columns) { selectColumns.addAll(columns); }

    public List<Column> getSelectColumns() { return Collections.unmodifiableList(selectColumns); }

    public Criteria getCriteria() { return criteria; }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }

    public void addGroupByColumns(List<Column> columns) { groupByColumns.addAll(columns); }

    public List getTableList() {
        ArrayList<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) tables.add(Table.getTable(j.getReferencedTableName()));
        return tables;
    }

    public void setRange(int startIndex, int count) {
        this.startIndex = Math.max(1, startIndex);
        this.count = count;
    }

    public Table getBaseTable() { return baseTable; }

    public List<Join> getJoins() { return Collections.unmodifiableList(joins); }

    public List<SortColumn> getSortColumns() { return Collections.unmodifiableList(sortColumns); }

    public List<Column> getGroupByColumns() { return Collections.unmodifiableList(groupByColumns); }

    public int getStartIndex() { return startIndex; }

    public int getCount() { return count; }

    @Override public String toString() { return "SelectQuery(" + baseTable + ", " + selectColumns + ", " + criteria + ")"; }
}
