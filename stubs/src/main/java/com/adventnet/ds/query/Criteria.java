// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

import java.util.*;

/**
 * A leaf (column, value, comparator from QueryConstants) or an AND/OR of two criteria. Leaf values: null (EQUAL: IS NULL,
 * NOT_EQUAL: IS NOT NULL), a scalar, an array or Collection (IN / NOT IN), a DerivedColumn (IN sub-select) or a Column.
 */
public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left, right;
    private final String operator;

    public Criteria(Column col, Object value, int comparator) { this(col, value, comparator, true); }

    /** caseSensitive false: strings are compared with UPPER on both sides. */
    public Criteria(Column col, Object value, int comparator, boolean caseSensitive) {
        if (col == null) throw new IllegalArgumentException("criteria column is null");
        this.column = col; this.value = value; this.comparator = comparator; this.caseSensitive = caseSensitive;
        this.left = null; this.right = null; this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null; this.value = null; this.comparator = -1; this.caseSensitive = true;
        this.left = left; this.right = right; this.operator = operator;
    }

    public Criteria and(Criteria other) { return other == null ? this : new Criteria(this, " AND ", other); }

    public Criteria or(Criteria other) { return other == null ? this : new Criteria(this, " OR ", other); }

    public Criteria and(Column col, Object value, int comparator) { return and(new Criteria(col, value, comparator)); }

    /** null on a leaf, " AND " or " OR " on a composite. */
    public String getOperator() { return operator; }

    public Criteria getLeftCriteria() { return left; }

    public Criteria getRightCriteria() { return right; }

    public Column getColumn() { return column; }

    public Object getValue() { return value; }

    /** -1 on a composite. */
    public int getComparator() { return comparator; }

    public boolean isCaseSensitive() { return caseSensitive; }

    @Override public String toString() {
        if (operator != null) return "(" + left + operator + right + ")";
        Object v = value;
        if (v instanceof Object[]) v = Arrays.toString((Object[]) v);
        else if (v instanceof Collection) v = v.toString();
        else if (v instanceof DerivedColumn) v = "(sub-query)";
        else if (v instanceof String) v = "'" + v + "'";
        String[] ops = {"=", "!=", "LIKE", "?", ">=", ">", "<=", "<", "IN", "NOT IN"};
        String op = comparator >= 0 && comparator < ops.length ? ops[comparator] : "op" + comparator;
        return "(" + column + " " + op + " " + v + (caseSensitive ? "" : " ignore-case") + ")";
    }
}
