// A small stand-in for the maker's persistence framework.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Rows per table (names case-insensitive, in insertion order) and which rows were added, updated and deleted since
 * the DataObject was read or last written by RelationalAPI.write. Rows compare by identity.
 */
public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Set<Row> added = new LinkedHashSet<>(), updated = new LinkedHashSet<>();
    private final List<Row> deleted = new ArrayList<>();
    private final List<List<Row>> records = new ArrayList<>();

    private static String key(String table) { return table.toUpperCase(Locale.ROOT); }

    private List<Row> list(String table) {
        List<Row> l = tables.get(key(table));
        return l == null ? Collections.emptyList() : l;
    }

    public boolean containsTable(String table) { return !list(table).isEmpty(); }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) if (!l.isEmpty()) return false;
        return true;
    }

    /** The tables that have rows, named as their first row names them. */
    public List<String> getTableNames() {
        List<String> out = new ArrayList<>();
        for (List<Row> l : tables.values()) if (!l.isEmpty()) out.add(l.get(0).getTableName());
        return out;
    }

    public Iterator<Row> getRows(String table) { return new ArrayList<>(list(table)).iterator(); }

    /** The rows of the table matching the criteria, evaluated in memory on each row's values (null = all). */
    public Iterator<Row> getRows(String table, Criteria filter) { return select(table, filter).iterator(); }

    private List<Row> select(String table, Criteria filter) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(table)) if (filter == null || matches(r, filter)) out.add(r);
        return out;
    }

    public Row getRow(String table) { return getFirstRow(table); }

    /** The row of the table that the same select result record produced as joinedRow, or null. */
    public Row getRow(String table, Row joinedRow) {
        for (List<Row> rec : records) {
            boolean hit = false;
            for (Row r : rec) hit |= r == joinedRow;
            if (hit) for (Row r : rec) if (r.getTableName().equalsIgnoreCase(table)) return r;
        }
        return null;
    }

    public Row getFirstRow(String table) {
        List<Row> l = list(table);
        return l.isEmpty() ? null : l.get(0);
    }

    public Object getFirstValue(String table, String column) {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    public void addRow(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
        added.add(row);
    }

    /**
     * Marks the row updated. A row that is not in the DataObject replaces the one with the same primary key (looked
     * up through RelationalAPI), or is appended when there is none.
     */
    public void updateRow(Row row) {
        List<Row> l = tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>());
        int at = indexOf(l, row);
        if (at < 0) {
            at = indexByPrimaryKey(l, row);
            if (at < 0) l.add(row);
            else {
                Row old = l.set(at, row);
                if (added.remove(old)) { added.add(row); return; }
                updated.remove(old);
            }
        }
        if (!added.contains(row)) updated.add(row);
    }

    private static int indexOf(List<Row> l, Row row) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == row) return i;
        return -1;
    }

    private static int indexByPrimaryKey(List<Row> l, Row row) {
        List<String> pk;
        try {
            pk = RelationalAPI.getInstance().getPrimaryKeyColumns(row.getTableName());
        } catch (DataAccessException | RuntimeException noSchema) {
            return -1;
        }
        if (pk.isEmpty()) return -1;
        for (String c : pk) if (row.get(c) == null) return -1;
        outer:
        for (int i = 0; i < l.size(); i++) {
            for (String c : pk) if (!equal(l.get(i).get(c), row.get(c), false)) continue outer;
            return i;
        }
        return -1;
    }

    public void deleteRow(Row row) {
        List<Row> l = list(row.getTableName());
        int at = indexOf(l, row);
        if (at >= 0) l.remove(at);
        updated.remove(row);
        if (!added.remove(row)) deleted.add(row);
    }

    /** Deletes the rows of the table matching the filter (null = all of them). */
    public void deleteRows(String table, Criteria filter) {
        for (Row r : select(table, filter)) deleteRow(r);
    }

    /** Adds the other's rows as added rows. */
    public void merge(DataObject other) {
        for (List<Row> l : other.tables.values()) for (Row r : new ArrayList<>(l)) addRow(r);
    }

    /** A deep copy: copied rows, with the same bookkeeping. */
    @Override public DataObject clone() {
        DataObject d = new DataObject();
        Map<Row, Row> copies = new IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> l = new ArrayList<>();
            for (Row r : e.getValue()) l.add(copies.computeIfAbsent(r, Row::clone));
            d.tables.put(e.getKey(), l);
        }
        for (Row r : added) d.added.add(copies.get(r));
        for (Row r : updated) d.updated.add(copies.get(r));
        for (Row r : deleted) d.deleted.add(r.clone());
        for (List<Row> rec : records) {
            List<Row> c = new ArrayList<>();
            for (Row r : rec) c.add(copies.computeIfAbsent(r, Row::clone));
            d.records.add(c);
        }
        return d;
    }

    /** For RelationalAPI.write: the added rows in the order they were added. */
    public List<Row> getAddedRows() { return new ArrayList<>(added); }

    public List<Row> getUpdatedRows() { return new ArrayList<>(updated); }

    public List<Row> getDeletedRows() { return new ArrayList<>(deleted); }

    /** Forgets the added/updated/deleted bookkeeping and the rows' changed columns. */
    public void markClean() {
        added.clear();
        updated.clear();
        deleted.clear();
        for (List<Row> l : tables.values()) for (Row r : l) r.clearChanges();
    }

    /** For RelationalAPI.executeQuery: remembers the rows that one select result record produced. */
    public void addRecord(List<Row> rowsOfOneRecord) { records.add(new ArrayList<>(rowsOfOneRecord)); }

    @Override public String toString() { return "DataObject" + tables.values(); }

    // ---- in-memory criteria evaluation ----

    private static boolean matches(Row r, Criteria c) {
        if (c.getOperator() != null) {
            boolean and = "AND".equalsIgnoreCase(c.getOperator().trim());
            boolean l = matches(r, c.getLeftCriteria());
            return and ? l && matches(r, c.getRightCriteria()) : l || matches(r, c.getRightCriteria());
        }
        Object a = r.get(c.getColumn().getColumnName()), v = c.getValue();
        boolean ci = !c.isCaseSensitive();
        if (v instanceof Column) v = r.get(((Column) v).getColumnName());
        if (v instanceof DerivedColumn) throw new UnsupportedOperationException("sub-select criteria cannot be evaluated in memory");
        Collection<?> many = v instanceof Object[] ? Arrays.asList((Object[]) v) : v instanceof Collection ? (Collection<?>) v : null;
        int op = c.getComparator();
        if (many == null && (op == QueryConstants.IN || op == QueryConstants.NOT_IN)) many = Collections.singletonList(v);
        if (many != null && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) op += 8;
        switch (op) {
            case QueryConstants.EQUAL: return v == null ? a == null : equal(a, v, ci);
            case QueryConstants.NOT_EQUAL: return v == null ? a != null : a != null && !equal(a, v, ci);
            case QueryConstants.LIKE: return a != null && v != null && like(a.toString(), v.toString());
            case QueryConstants.GREATER_EQUAL: return a != null && v != null && compare(a, v) >= 0;
            case QueryConstants.GREATER_THAN: return a != null && v != null && compare(a, v) > 0;
            case QueryConstants.LESS_EQUAL: return a != null && v != null && compare(a, v) <= 0;
            case QueryConstants.LESS_THAN: return a != null && v != null && compare(a, v) < 0;
            case QueryConstants.IN: case QueryConstants.NOT_IN:
                if (many.isEmpty()) return op == QueryConstants.NOT_IN;
                if (a == null) return false;
                boolean in = false;
                for (Object o : many) in |= equal(a, o, ci);
                return in == (op == QueryConstants.IN);
            default: throw new IllegalArgumentException("unknown comparator " + c.getComparator());
        }
    }

    private static boolean equal(Object a, Object b, boolean ignoreCase) {
        if (a == null || b == null) return false;
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        if (a.getClass() == b.getClass() && !(a instanceof String && ignoreCase)) return a.equals(b);
        return ignoreCase ? a.toString().equalsIgnoreCase(b.toString()) : a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
            if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '*' || ch == '%') re.append(".*");
            else if (ch == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(s).matches();
    }
}
