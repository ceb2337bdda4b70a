// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

/** base JOIN ref ON base.baseCols[i] = ref.refCols[i] ..., or ON a criteria. */
public class Join {
    public static final int LEFT_JOIN = 1, INNER_JOIN = 2;

    private final String baseTable, refTable;
    private final String[] baseCols, refCols;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int joinType) {
        if (baseCols == null || refCols == null || baseCols.length != refCols.length || baseCols.length == 0)
            throw new IllegalArgumentException("join columns must be given in pairs");
        this.baseTable = baseTable; this.refTable = refTable; this.baseCols = baseCols.clone(); this.refCols = refCols.clone();
        this.criteria = null; this.joinType = checkType(joinType);
    }

    public Join(String baseTableAlias, String refTable, Criteria onCriteria, int joinType) {
        if (onCriteria == null) throw new IllegalArgumentException("join criteria is null");
        this.baseTable = baseTableAlias; this.refTable = refTable; this.baseCols = null; this.refCols = null;
        this.criteria = onCriteria; this.joinType = checkType(joinType);
    }

    private static int checkType(int t) {
        if (t != LEFT_JOIN && t != INNER_JOIN) throw new IllegalArgumentException("unknown join type " + t);
        return t;
    }

    public String getBaseTableName() { return baseTable; }

    public String getReferencedTableName() { return refTable; }

    /** null when the join is on a criteria. */
    public String[] getBaseTableColumns() { return baseCols == null ? null : baseCols.clone(); }

    public String[] getReferencedTableColumns() { return refCols == null ? null : refCols.clone(); }

    /** null when the join is on column pairs. */
    public Criteria getCriteria() { return criteria; }

    public int getJoinType() { return joinType; }
}
