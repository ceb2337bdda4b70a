// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

import java.util.List;

/** A SELECT over a base table and its joins; run by RelationalAPI. */
public interface SelectQuery {
    void addJoin(Join join);
    void addSelectColumn(Column column);
    void addSelectColumns(List<Column> columns);
    /** The columns as added (none means all columns of the base table). */
    List<Column> getSelectColumns();
    Criteria getCriteria();
    void setCriteria(Criteria criteria);
    void addSortColumn(SortColumn sortColumn);
    void addGroupByColumns(List<Column> columns);
    /** An ArrayList of Table: the base table, then each join's table. */
    List getTableList();
    /** startIndex is 1-based; a count of 0 or less means no limit. */
    void setRange(int startIndex, int count);
    Table getBaseTable();
    List<Join> getJoins();
    List<SortColumn> getSortColumns();
    List<Column> getGroupByColumns();
    /** 1-based; 1 when no range was set. */
    int getStartIndex();
    /** The row count of the range; -1 when no range was set. */
    int getCount();
}
