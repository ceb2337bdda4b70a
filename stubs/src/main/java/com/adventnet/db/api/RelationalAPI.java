// A small stand-in for the maker's persistence framework.
package com.adventnet.db.api;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.sql.DataSource;

/**
 * The SQL engine: renders the query objects to SQL (identifiers unquoted, values bound as parameters), runs them on
 * the data source, and keeps one transaction per thread (begin/commit/rollback, nestable: only the outermost
 * commit or rollback ends it). Without a thread transaction each operation runs in auto-commit on its own connection.
 */
public final class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    private static final class Tx {
        final Connection connection;
        int depth = 1;
        boolean rollbackOnly;
        final List<Runnable> afterCommit = new ArrayList<>();
        Tx(Connection connection) { this.connection = connection; }
    }

    private record TableMeta(List<String> columns, List<String> primaryKey) { }

    private volatile DataSource dataSource;
    private final ThreadLocal<Tx> tx = new ThreadLocal<>();
    private final Map<String, TableMeta> metaCache = new ConcurrentHashMap<>();

    private RelationalAPI() { }

    public static RelationalAPI getInstance() { return INSTANCE; }

    public void setDataSource(DataSource ds) { this.dataSource = ds; metaCache.clear(); }

    // ---- connections and transactions ----

    /** The thread's transaction connection when one is open, else a new one; hand it back with release(). */
    public Connection getConnection() throws SQLException {
        Tx t = tx.get();
        if (t != null) return t.connection;
        DataSource ds = dataSource;
        if (ds == null) throw new SQLException("RelationalAPI has no data source");
        Connection c = ds.getConnection();
        if (!c.getAutoCommit()) c.setAutoCommit(true);
        return c;
    }

    /** Closes the connection unless it is the thread's transaction connection (that one is closed at its end). */
    public void release(Connection c) {
        Tx t = tx.get();
        if (c == null || (t != null && t.connection == c)) return;
        try {
            c.close();
        } catch (SQLException ignored) { // best effort
        }
    }

    /** Opens the thread's transaction, or joins the open one. */
    public void begin() throws DataAccessException {
        Tx t = tx.get();
        if (t != null) {
            t.depth++;
            return;
        }
        Connection c = null;
        try {
            c = getConnection();
            c.setAutoCommit(false);
            tx.set(new Tx(c));
        } catch (SQLException e) {
            release(c);
            throw new DataAccessException("cannot begin a transaction", e);
        }
    }

    /** Commits at the outermost level; a transaction marked rollback-only is rolled back and reported instead. */
    public void commit() throws DataAccessException {
        Tx t = tx.get();
        if (t == null) throw new IllegalStateException("no transaction on this thread");
        if (--t.depth > 0) return;
        try {
            if (t.rollbackOnly) {
                t.connection.rollback();
                throw new DataAccessException("the transaction was marked rollback-only and has been rolled back");
            }
            t.connection.commit();
            t.afterCommit.forEach(Runnable::run);
        } catch (SQLException e) {
            try {
                t.connection.rollback();
            } catch (SQLException ignored) { // best effort
            }
            throw new DataAccessException("commit failed", e);
        } finally {
            end(t);
        }
    }

    /** Rolls back at the outermost level; inside a nested level it marks the transaction rollback-only. No-op without one. */
    public void rollback() throws DataAccessException {
        Tx t = tx.get();
        if (t == null) return;
        t.rollbackOnly = true;
        if (--t.depth > 0) return;
        try {
            t.connection.rollback();
        } catch (SQLException e) {
            throw new DataAccessException("rollback failed", e);
        } finally {
            end(t);
        }
    }

    private void end(Tx t) {
        tx.remove();
        try {
            t.connection.setAutoCommit(true);
            t.connection.close();
        } catch (SQLException ignored) { // best effort
        }
    }

    public boolean isInTransaction() { return tx.get() != null; }

    /** Runs the work once the thread's transaction has committed (at once when there is none); a rollback drops it. */
    public void runAfterCommit(Runnable work) {
        Tx t = tx.get();
        if (t == null) work.run();
        else t.afterCommit.add(work);
    }

    public void setRollbackOnly() {
        Tx t = tx.get();
        if (t == null) throw new IllegalStateException("no transaction on this thread");
        t.rollbackOnly = true;
    }

    public boolean isRollbackOnly() {
        Tx t = tx.get();
        return t != null && t.rollbackOnly;
    }

    // ---- queries ----

    /** Runnable SQL with the values inlined as literals. */
    public String getSelectSQL(SelectQueryImpl q) { return selectText(q, null); }

    /** The select result as clean rows per table, de-duplicated by primary key; see getRow(table, joinedRow). */
    public DataObject executeQuery(SelectQuery q) throws DataAccessException { return withConnection(c -> read(c, q)); }

    private DataObject read(Connection c, SelectQuery q) throws SQLException {
        List<Object> params = new ArrayList<>();
        List<Column> cols = new ArrayList<>();
        String sql = selectSql(q, params, cols, c);
        Map<String, String> names = new HashMap<>();
        for (Object t : q.getTableList()) names.putIfAbsent(key(((Table) t).getTableName()), ((Table) t).getTableName());
        Map<String, List<Integer>> byTable = new LinkedHashMap<>(), keyOf = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            String t = key(cols.get(i).getTableName());
            names.putIfAbsent(t, cols.get(i).getTableName());
            byTable.computeIfAbsent(t, k -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
            List<Integer> pkIdx = new ArrayList<>();
            for (String pk : meta(c, names.get(e.getKey())).primaryKey())
                for (int i : e.getValue()) if (cols.get(i).getFunction() == null && cols.get(i).getColumnName().equalsIgnoreCase(pk)) { pkIdx.add(i); break; }
            boolean all = pkIdx.isEmpty() || pkIdx.size() < meta(c, names.get(e.getKey())).primaryKey().size();
            keyOf.put(e.getKey(), all ? e.getValue() : pkIdx);
        }
        DataObject d = new DataObject();
        Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object[] v = new Object[cols.size()];
                for (int i = 0; i < v.length; i++) v[i] = DataSet.normalize(rs.getObject(i + 1));
                List<Row> rec = new ArrayList<>();
                for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
                    if (e.getValue().stream().allMatch(i -> v[i] == null)) continue;
                    List<Object> k = new ArrayList<>();
                    for (int i : keyOf.get(e.getKey())) k.add(v[i]);
                    Map<List<Object>, Row> m = seen.computeIfAbsent(e.getKey(), x -> new HashMap<>());
                    Row r = m.get(k);
                    if (r == null) {
                        r = new Row(names.get(e.getKey()));
                        for (int i : e.getValue()) {
                            Column col = cols.get(i);
                            r.set(col.getFunction() == null ? col.getColumnName() : col.getColumnAlias(), v[i]);
                        }
                        m.put(k, r);
                        d.addRow(r);
                    }
                    rec.add(r);
                }
                d.addRecord(rec);
            }
        }
        d.markClean();
        return d;
    }

    /** Runs the select on the given connection; columns are named by their alias. Close the DataSet when done. */
    public DataSet executeQueryForDataSet(SelectQuery q, Connection c) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = prepare(c, selectText(q, params), params);
        try {
            return new DataSet(ps.executeQuery());
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    /** The first column of the first result row, or null. */
    public Object getOneValue(String sql) throws DataAccessException {
        return withConnection(c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return rs.next() ? DataSet.normalize(rs.getObject(1)) : null;
            }
        });
    }

    /** The table's primary key columns in key order (empty when it has none). */
    public List<String> getPrimaryKeyColumns(String table) throws DataAccessException {
        return withConnection(c -> meta(c, table).primaryKey());
    }

    private interface SqlWork<T> { T run(Connection c) throws SQLException; }

    /** Runs the work on getConnection(), releases it, and wraps SQLExceptions (whose messages carry the SQL). */
    private <T> T withConnection(SqlWork<T> work) throws DataAccessException {
        Connection c = null;
        try {
            c = getConnection();
            return work.run(c);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            release(c);
        }
    }

    // ---- writes ----

    /** Deletes, inserts (in order, reading back generated ids) and updates, in one transaction; then marks the DO clean. */
    public void write(DataObject dobj) throws DataAccessException {
        boolean own = !isInTransaction();
        Connection c = null;
        boolean done = false;
        try {
            c = getConnection();
            if (own) c.setAutoCommit(false);
            for (Row r : dobj.getDeletedRows()) {
                TableMeta m = meta(c, r.getTableName());
                List<Object> params = new ArrayList<>();
                String sql = "DELETE FROM " + id(r.getTableName()) + " WHERE " + keyWhere(r, m, params);
                run(c, sql, params);
            }
            for (Row r : dobj.getAddedRows()) insert(c, r, meta(c, r.getTableName()));
            for (Row r : dobj.getUpdatedRows()) {
                List<String> changed = r.getChangedColumns();
                if (changed.isEmpty()) continue;
                TableMeta m = meta(c, r.getTableName());
                if (m.primaryKey().isEmpty()) throw new DataAccessException("cannot update a row of " + r.getTableName() + ": it has no primary key");
                List<Object> params = new ArrayList<>();
                StringBuilder sb = new StringBuilder("UPDATE ").append(id(r.getTableName())).append(" SET ");
                for (int i = 0; i < changed.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(id(changed.get(i))).append(" = ?");
                    params.add(r.get(changed.get(i)));
                }
                run(c, sb.append(" WHERE ").append(keyWhere(r, m, params)).toString(), params);
            }
            if (own) c.commit();
            done = true;
            dobj.markClean();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            if (own && c != null) {
                try {
                    if (!done) c.rollback();
                    c.setAutoCommit(true);
                } catch (SQLException ignored) { // best effort
                }
            }
            release(c);
        }
    }

    private void insert(Connection c, Row r, TableMeta m) throws SQLException {
        String generated = m.primaryKey().size() == 1 && r.get(m.primaryKey().get(0)) == null ? m.primaryKey().get(0) : null;
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String col : r.getColumns()) {
            if (col.equalsIgnoreCase(generated)) continue;
            cols.add(id(col));
            params.add(r.get(col));
        }
        String sql = "INSERT INTO " + id(r.getTableName()) + (cols.isEmpty() ? " DEFAULT VALUES"
                : " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")");
        try (PreparedStatement ps = generated == null ? c.prepareStatement(sql) : c.prepareStatement(sql, new String[] {generated})) {
            bind(ps, params);
            ps.executeUpdate();
            if (generated != null) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) r.set(generated, DataSet.normalize(keys.getObject(1)));
                }
            }
        }
    }

    private static String keyWhere(Row r, TableMeta m, List<Object> params) {
        List<String> cols = m.primaryKey().isEmpty() ? r.getColumns() : m.primaryKey();
        if (cols.isEmpty()) throw new IllegalArgumentException("a row of " + r.getTableName() + " has no values to find it by");
        StringBuilder sb = new StringBuilder();
        for (String col : cols) {
            sb.append(sb.length() == 0 ? "" : " AND ").append(id(col));
            Object v = r.get(col);
            if (v == null) sb.append(" IS NULL");
            else {
                sb.append(" = ?");
                params.add(v);
            }
        }
        return sb.toString();
    }

    public int update(UpdateQueryImpl q) throws DataAccessException {
        if (q.getUpdateColumns().isEmpty()) return 0;
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(id(q.getTableName())).append(" SET ");
        for (Map.Entry<String, Object> e : q.getUpdateColumns().entrySet()) {
            sb.append(params.isEmpty() ? "" : ", ").append(id(e.getKey())).append(" = ?");
            params.add(e.getValue());
        }
        if (q.getCriteria() != null) where(q.getCriteria(), sb.append(" WHERE "), params);
        return execute(sb.toString(), params);
    }

    /** Deletes the rows matching the criteria from the table of its (first) column. */
    public int delete(Criteria c) throws DataAccessException {
        if (c == null) throw new DataAccessException("delete needs a criteria");
        Criteria leaf = c;
        while (leaf.getOperator() != null) leaf = leaf.getLeftCriteria();
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(id(leaf.getColumn().getTableName())).append(" WHERE ");
        where(c, sb, params);
        return execute(sb.toString(), params);
    }

    /** Runs the ;-separated statements (semicolons in quotes and -- comments are skipped). */
    public void executeScript(String sqlScript) throws DataAccessException {
        List<String> stmts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sqlScript.length(); i++) {
            char ch = sqlScript.charAt(i);
            if (!quoted && ch == '-' && sqlScript.startsWith("--", i)) {
                while (i < sqlScript.length() && sqlScript.charAt(i) != '\n') i++;
                cur.append('\n');
            } else if (!quoted && ch == ';') {
                stmts.add(cur.toString());
                cur.setLength(0);
            } else {
                if (ch == '\'') quoted = !quoted;
                cur.append(ch);
            }
        }
        stmts.add(cur.toString());
        try {
            for (String s : stmts) if (!s.isBlank()) execute(s.trim(), Collections.emptyList());
        } finally {
            metaCache.clear();
        }
    }

    private int execute(String sql, List<Object> params) throws DataAccessException {
        return withConnection(c -> run(c, sql, params));
    }

    private static int run(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
            return ps;
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp))
                v = new Timestamp(((java.util.Date) v).getTime());
            else if (v instanceof Character) v = v.toString();
            ps.setObject(i + 1, v);
        }
    }

    // ---- metadata ----

    private static String key(String name) { return name.toUpperCase(Locale.ROOT); }

    private TableMeta meta(Connection c, String table) throws SQLException {
        TableMeta m = metaCache.get(key(table));
        if (m != null) return m;
        List<String> cols = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + id(table) + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.add(md.getColumnName(i));
        }
        TreeMap<Short, String> pk = new TreeMap<>();
        DatabaseMetaData dm = c.getMetaData();
        for (String name : new String[] {key(table), table}) {
            try (ResultSet rs = dm.getPrimaryKeys(c.getCatalog(), c.getSchema(), name)) {
                while (rs.next()) pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            if (!pk.isEmpty()) break;
        }
        m = new TableMeta(Collections.unmodifiableList(cols), Collections.unmodifiableList(new ArrayList<>(pk.values())));
        metaCache.put(key(table), m);
        return m;
    }

    // ---- SQL rendering: params == null inlines the values as literals ----

    /** A select alias, quoted: it may hold spaces (e.g. "WorkOrder AccountId"), not quotes. */
    private static String alias(String name) {
        if (name == null || name.contains("\"")) throw new IllegalArgumentException("not an SQL alias: " + name);
        return "\"" + name + "\"";
    }

    private static String id(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) throw new IllegalArgumentException("not an SQL identifier: " + name);
        return name;
    }

    private static String expr(Column c) {
        String s = "*".equals(c.getColumnName()) ? (c.getFunction() != null ? "*" : id(c.getTableAlias()) + ".*")
                : id(c.getTableAlias()) + "." + id(c.getColumnName());
        return c.getFunction() == null ? s : c.getFunction() + "(" + s + ")";
    }

    /** expanded != null: "*" columns are expanded through the table metadata into it, and nothing is aliased. */
    private String selectSql(SelectQuery q, List<Object> params, List<Column> expanded, Connection c) throws SQLException {
        List<Column> cols = new ArrayList<>(q.getSelectColumns());
        if (cols.isEmpty()) cols.add(Column.getColumn(q.getBaseTable().getTableName(), "*"));
        StringBuilder sb = new StringBuilder("SELECT ");
        int n = 0;
        for (Column col : cols) {
            if (expanded != null && col.getFunction() == null && "*".equals(col.getColumnName())) {
                for (String name : meta(c, col.getTableName()).columns()) {
                    Column one = Column.getColumn(col.getTableName(), name);
                    expanded.add(one);
                    sb.append(n++ == 0 ? "" : ", ").append(expr(one));
                }
                continue;
            }
            sb.append(n++ == 0 ? "" : ", ").append(expr(col));
            if (expanded != null) expanded.add(col);
            else if (col.getFunction() != null || !col.getColumnAlias().equalsIgnoreCase(col.getColumnName()))
                sb.append(" AS ").append(alias(col.getColumnAlias()));
        }
        sb.append(" FROM ").append(id(q.getBaseTable().getTableName()));
        for (Join j : q.getJoins()) {
            sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(id(j.getReferencedTableName())).append(" ON ");
            if (j.getCriteria() != null) where(j.getCriteria(), sb, params);
            else {
                String[] bc = j.getBaseTableColumns(), rc = j.getReferencedTableColumns();
                for (int i = 0; i < bc.length; i++)
                    sb.append(i == 0 ? "" : " AND ").append(id(j.getBaseTableName())).append('.').append(id(bc[i]))
                            .append(" = ").append(id(j.getReferencedTableName())).append('.').append(id(rc[i]));
            }
        }
        if (q.getCriteria() != null) where(q.getCriteria(), sb.append(" WHERE "), params);
        for (int i = 0; i < q.getGroupByColumns().size(); i++) sb.append(i == 0 ? " GROUP BY " : ", ").append(expr(q.getGroupByColumns().get(i)));
        for (int i = 0; i < q.getSortColumns().size(); i++) {
            SortColumn s = q.getSortColumns().get(i);
            sb.append(i == 0 ? " ORDER BY " : ", ").append(expr(s.getColumn())).append(s.isAscending() ? " ASC" : " DESC");
        }
        if (q.getStartIndex() > 1) sb.append(" OFFSET ").append(q.getStartIndex() - 1).append(" ROWS");
        if (q.getCount() > 0) sb.append(" FETCH FIRST ").append(q.getCount()).append(" ROWS ONLY");
        return sb.toString();
    }

    /** A select without metadata lookups. */
    private String selectText(SelectQuery q, List<Object> params) {
        try {
            return selectSql(q, params, null, null);
        } catch (SQLException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    private void where(Criteria c, StringBuilder sb, List<Object> params) {
        if (c.getOperator() != null) {
            sb.append('(');
            where(c.getLeftCriteria(), sb, params);
            sb.append("OR".equalsIgnoreCase(c.getOperator().trim()) ? " OR " : " AND ");
            where(c.getRightCriteria(), sb, params);
            sb.append(')');
            return;
        }
        Object v = c.getValue();
        int op = c.getComparator();
        boolean ci = !c.isCaseSensitive();
        Collection<?> many = v instanceof Object[] ? Arrays.asList((Object[]) v) : v instanceof Collection ? (Collection<?>) v : null;
        boolean sub = v instanceof DerivedColumn;
        if ((many != null || sub) && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) op += 8;
        if (many == null && !sub && (op == QueryConstants.IN || op == QueryConstants.NOT_IN)) many = Collections.singletonList(v);
        String lhs = expr(c.getColumn());
        if (v == null && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) {
            sb.append(lhs).append(op == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
        } else if (op == QueryConstants.IN || op == QueryConstants.NOT_IN) {
            String not = op == QueryConstants.NOT_IN ? " NOT" : "";
            if (sub) {
                sb.append(lhs).append(not).append(" IN (").append(selectText(((DerivedColumn) v).getSubQuery(), params)).append(')');
            } else if (many.isEmpty()) {
                sb.append(op == QueryConstants.IN ? "1 = 0" : "1 = 1");
            } else {
                boolean upper = ci && many.stream().anyMatch(o -> o instanceof String);
                sb.append(upper ? "UPPER(" + lhs + ")" : lhs).append(not).append(" IN (");
                int i = 0;
                for (Object o : many) {
                    sb.append(i++ == 0 ? "" : ", ").append(upper && o instanceof String ? "UPPER(" : "");
                    literal(o, sb, params);
                    sb.append(upper && o instanceof String ? ")" : "");
                }
                sb.append(')');
            }
        } else if (op == QueryConstants.LIKE) {
            sb.append("UPPER(").append(lhs).append(") LIKE UPPER(");
            literal(v == null ? null : v.toString().replace('*', '%'), sb, params);
            sb.append(')');
        } else {
            String[] ops = {" = ", " <> ", null, null, " >= ", " > ", " <= ", " < "};
            if (op < 0 || op >= ops.length || ops[op] == null) throw new IllegalArgumentException("unknown comparator " + op);
            boolean upper = ci && (v instanceof String || v instanceof Column);
            sb.append(upper ? "UPPER(" + lhs + ")" : lhs).append(ops[op]).append(upper ? "UPPER(" : "");
            if (v instanceof Column) sb.append(expr((Column) v));
            else literal(v, sb, params);
            sb.append(upper ? ")" : "");
        }
    }

    private static void literal(Object v, StringBuilder sb, List<Object> params) {
        if (params != null) {
            params.add(v);
            sb.append('?');
        } else if (v == null) sb.append("NULL");
        else if (v instanceof Boolean) sb.append((Boolean) v ? "TRUE" : "FALSE");
        else if (v instanceof BigDecimal) sb.append(((BigDecimal) v).toPlainString());
        else if (v instanceof Number) sb.append(v);
        else sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
    }
}
