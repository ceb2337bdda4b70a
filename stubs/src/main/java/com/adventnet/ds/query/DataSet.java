// A small stand-in for the maker's persistence framework.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.*;
import java.util.*;

/**
 * A cursor over a JDBC ResultSet. close() closes the result set and its statement, never the connection.
 * NUMERIC values of scale 0 (such as SUM of BIGINT) are returned as Long.
 */
public class DataSet implements AutoCloseable {
    private final ResultSet rs;
    private final Map<String, Integer> index = new HashMap<>();

    public DataSet(ResultSet rs) throws SQLException {
        this.rs = rs;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) index.putIfAbsent(md.getColumnLabel(i).toUpperCase(Locale.ROOT), i);
        for (int i = 1; i <= md.getColumnCount(); i++) index.putIfAbsent(md.getColumnName(i).toUpperCase(Locale.ROOT), i);
    }

    public boolean next() throws SQLException { return rs.next(); }

    /** By select alias or column name, case-insensitive. */
    public Object getValue(String columnOrAlias) throws SQLException {
        Integer i = index.get(columnOrAlias.toUpperCase(Locale.ROOT));
        if (i == null) throw new SQLException("no column " + columnOrAlias + " in the result");
        return normalize(rs.getObject(i));
    }

    public Long getAsLong(String columnOrAlias) throws SQLException {
        Object v = getValue(columnOrAlias);
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        return Long.valueOf(v.toString().trim());
    }

    public void close() {
        try {
            java.sql.Statement st = rs.getStatement();
            rs.close();
            if (st != null) st.close();
        } catch (SQLException ignored) { // best effort
        }
    }

    /** Clob becomes String; a BigDecimal of scale 0 or a BigInteger that fits becomes Long. */
    public static Object normalize(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        try {
            if (v instanceof BigInteger) return ((BigInteger) v).longValueExact();
            if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) return ((BigDecimal) v).longValueExact();
        } catch (ArithmeticException tooBig) {
            return v;
        }
        return v;
    }
}
