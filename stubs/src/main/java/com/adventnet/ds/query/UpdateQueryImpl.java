// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

import java.util.*;

/** UPDATE table SET column = value, ... WHERE criteria; run by RelationalAPI.update. */
public class UpdateQueryImpl {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) { this.tableName = tableName; }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public void setUpdateColumn(String column, Object value) { values.put(column, value); }

    public String getTableName() { return tableName; }

    public Criteria getCriteria() { return criteria; }

    public Map<String, Object> getUpdateColumns() { return Collections.unmodifiableMap(values); }
}
