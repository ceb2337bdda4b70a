// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

/** A table column, "*" for all its columns, or COUNT/SUM of one (see getFunction()). */
public class Column {
    private final String table, column, function;
    private String alias;

    public Column(String table, String column) { this(table, column, null); }

    public Column(String table, String column, String alias) { this(table, column, alias, null); }

    private Column(String table, String column, String alias, String function) {
        if (table == null || column == null) throw new IllegalArgumentException("table and column are required");
        this.table = table; this.column = column; this.alias = alias; this.function = function;
    }

    public static Column getColumn(String table, String column) { return new Column(table, column); }

    public static Column getColumn(String table, String column, String alias) { return new Column(table, column, alias); }

    /** A new column for COUNT(table.column), COUNT(*) for "*"; its alias is this one's, or "COUNT" for "*". */
    public Column count() {
        return new Column(table, column, alias != null ? alias : "*".equals(column) ? "COUNT" : null, "COUNT");
    }

    /** A new column for SUM(table.column). */
    public Column summation() { return new Column(table, column, alias, "SUM"); }

    /** null for a plain column, else "COUNT" or "SUM". */
    public String getFunction() { return function; }

    public void setColumnAlias(String alias) { this.alias = alias; }

    public String getColumnAlias() { return alias != null ? alias : column; }

    public String getTableAlias() { return table; }

    public String getTableName() { return table; }

    public String getColumnName() { return column; }

    @Override public String toString() {
        String s = "*".equals(column) && function != null ? "*" : table + "." + column;
        return function == null ? s : function + "(" + s + ")";
    }
}
