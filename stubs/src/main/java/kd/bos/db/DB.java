// Stand-in for the host platform: SQL statements, run over the store. Understood: "delete from T where C in (?, ...)",
// "delete from T where C = ?" and "update T set C1 = ?, ... where K = ?".
// A table that metadata/tables.json maps to an entity's multi-value field
// ({"T": {"entity", "field", "key"}}) is that field's rows: deleting by key empties the field of those entities.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Store;
import host.Values;

public class DB {
    private static final Pattern DELETE = Pattern.compile(
            "\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*(=\\s*\\?|in\\s*\\(\\s*\\?(\\s*,\\s*\\?)*\\s*\\))\\s*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Runs "update T set c1 = ?, c2 = ? where k = ?" over the store (metadata/tables.json may map the table to an
     * entity and its columns to fields); the number of rows changed.
     */
    private static int update(DBRoute route, String sql, Object[] params, Matcher m) {
        JSONObject tables = Meta.file("tables");
        JSONObject mapped = tables == null ? null : tables.getJSONObject(m.group(1).toLowerCase());
        String entity = mapped == null || mapped.getString("entity") == null ? m.group(1) : mapped.getString("entity");
        JSONObject columns = mapped == null || mapped.getJSONObject("columns") == null ? new JSONObject() : mapped.getJSONObject("columns");
        String[] sets = m.group(2).split(",");
        Object key = params[sets.length];
        String keyField = field(columns, m.group(3));
        int count = 0;
        for (Map<String, Object> row : Store.current().rows(entity)) {
            if (Values.compare(key, row.get(keyField)) == 0) {
                for (int i = 0; i < sets.length; i++) {
                    String column = sets[i].split("=")[0].trim();
                    row.put(field(columns, column), params[i]);
                }
                count++;
            }
        }
        Store.current().changes().add("sql " + route.getRouteKey() + ": " + sql.trim() + " " + Arrays.asList(params)
                + " (" + count + " rows)");
        return count;
    }

    /** Runs one statement for each set of parameters; the rows each changed. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            Matcher u = UPDATE.matcher(sql);
            // Only the update shape is read for a batch here, while the platform hands any batch
            // statement to the database; a delete batch throws.
            if (!u.matches()) {
                throw new UnsupportedOperationException("SQL not understood by the stand-in: " + sql);
            }
            counts[i] = update(route, sql, paramsList.get(i), u);
        }
        return counts;
    }

    /** Runs a statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher u = UPDATE.matcher(sql);
        if (u.matches()) {
            update(route, sql, params, u);
            return true;
        }
        Matcher m = DELETE.matcher(sql);
        // Any statement that is neither this update shape nor the delete shape throws here,
        // whereas the platform sends the text to the database as it is.
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not understood by the stand-in: " + sql);
        }
        String table = m.group(1);
        String column = m.group(2);
        List<Object> keys = params == null ? new ArrayList<>() : Arrays.asList(params);
        Store store = Store.current();
        JSONObject tables = Meta.file("tables");
        JSONObject mapped = tables == null ? null : tables.getJSONObject(table.toLowerCase());
        int count = 0;
        if (mapped != null && column.equalsIgnoreCase(mapped.getString("key"))) {
            for (Map<String, Object> row : store.rows(mapped.getString("entity"))) {
                if (contains(keys, row.get("id")) && row.get(mapped.getString("field")) instanceof List
                        && !((List<?>) row.get(mapped.getString("field"))).isEmpty()) {
                    count += ((List<?>) row.get(mapped.getString("field"))).size();
                    row.put(mapped.getString("field"), new ArrayList<>());
                }
            }
        } else {
            for (Iterator<Map<String, Object>> it = store.rows(table).iterator(); it.hasNext(); ) {
                if (contains(keys, it.next().get(column))) {
                    it.remove();
                    count++;
                }
            }
        }
        store.changes().add("sql " + route.getRouteKey() + ": " + sql.trim() + " " + keys + " (" + count + " rows)");
        return true;
    }

    private static boolean contains(List<Object> keys, Object value) {
        for (Object k : keys) {
            if (Values.compare(k, value) == 0) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern SELECT = Pattern.compile(
            "\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+(?!where\\b)(\\w+))?(?:\\s+where\\s+(.+?))?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile("(?:(sum|count|max|min)\\s*\\(\\s*)?(?:\\w+\\.)?(\\w+|\\*)\\s*\\)?(?:\\s+(?:as\\s+)?(\\w+))?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile("(?:\\w+\\.)?(\\w+)\\s*(=|in)\\s*(.+)", Pattern.CASE_INSENSITIVE);

    /**
     * Runs a query over the store: "select a, b x, sum(t.c) y from T t where c1 = 5 and c2 in (1, 2)" (values
     * written in, or ? with params). metadata/tables.json maps a table to its entity and its columns to the
     * entity's fields ({"T": {"entity", "columns": {column: field}}}); unmapped names are taken as they are.
     * An aggregate without rows gives one row holding null (count: 0).
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not understood by the stand-in: " + sql);
        }
        JSONObject tables = Meta.file("tables");
        JSONObject mapped = tables == null ? null : tables.getJSONObject(m.group(2).toLowerCase());
        String entity = mapped == null || mapped.getString("entity") == null ? m.group(2) : mapped.getString("entity");
        JSONObject columns = mapped == null || mapped.getJSONObject("columns") == null ? new JSONObject() : mapped.getJSONObject("columns");
        List<Map<String, Object>> rows = new ArrayList<>(Store.current().rows(entity));
        int next = 0;
        if (m.group(4) != null) {
            // Only = and in conditions joined by and are read here; a condition with another
            // operator, such as >, throws instead of reaching a database.
            for (String condition : m.group(4).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(condition.trim());
                if (!c.matches()) {
                    throw new UnsupportedOperationException("SQL condition not understood by the stand-in: " + condition);
                }
                String field = field(columns, c.group(1));
                List<Object> values = new ArrayList<>();
                for (String v : c.group(3).replaceAll("^\\(|\\)$", "").split(",")) {
                    String text = v.trim();
                    values.add("?".equals(text) ? params[next++] : text.replaceAll("^'|'$", ""));
                }
                rows.removeIf(row -> !contains(values, row.get(field)));
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        boolean aggregate = false;
        List<String[]> items = new ArrayList<>();
        for (String item : m.group(1).split(",")) {
            Matcher im = ITEM.matcher(item.trim());
            if (!im.matches()) {
                throw new UnsupportedOperationException("SQL column not understood by the stand-in: " + item);
            }
            aggregate |= im.group(1) != null;
            items.add(new String[]{im.group(1), im.group(2), im.group(3) != null ? im.group(3) : im.group(2)});
        }
        // With any aggregate the stub returns one row over all matched rows and reads no group by;
        // a plain column listed beside an aggregate falls through to the minimum of its field,
        // where a database would group or reject the query.
        if (aggregate) {
            Map<String, Object> one = new java.util.HashMap<>();
            for (String[] item : items) {
                one.put(item[2].toLowerCase(), aggregate(item[0], rows, field(columns, item[1])));
            }
            result.add(one);
        } else {
            for (Map<String, Object> row : rows) {
                Map<String, Object> one = new java.util.HashMap<>();
                for (String[] item : items) {
                    one.put(item[2].toLowerCase(), row.get(field(columns, item[1])));
                }
                result.add(one);
            }
        }
        try {
            return handler.handle(resultSet(result));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    private static String field(JSONObject columns, String column) {
        String f = columns.getString(column.toLowerCase());
        return f != null ? f : column.toLowerCase();
    }

    private static Object aggregate(String function, List<Map<String, Object>> rows, String field) {
        if ("count".equalsIgnoreCase(function)) {
            return (long) rows.size();
        }
        java.math.BigDecimal result = null;
        for (Map<String, Object> row : rows) {
            if (row.get(field) == null) {
                continue;
            }
            java.math.BigDecimal v = Values.toDecimal(row.get(field));
            result = result == null ? v : "sum".equalsIgnoreCase(function) ? result.add(v)
                    : "max".equalsIgnoreCase(function) ? result.max(v) : result.min(v);
        }
        return result;
    }

    /** The rows as a JDBC result set: next, and the getters by column label (any letter case). */
    private static java.sql.ResultSet resultSet(List<Map<String, Object>> rows) {
        // Only next, close and five getters answer here, unlike a JDBC result set; any other
        // method throws, and a getter given a column index looks up the label "1" and the like, so
        // it finds nothing.
        int[] at = {-1};
        return (java.sql.ResultSet) java.lang.reflect.Proxy.newProxyInstance(DB.class.getClassLoader(),
                new Class<?>[]{java.sql.ResultSet.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "next":
                            return ++at[0] < rows.size();
                        case "close":
                            return null;
                        case "getObject":
                        case "getBigDecimal":
                        case "getString":
                        case "getLong":
                        case "getInt":
                            Object v = rows.get(at[0]).get(args[0].toString().toLowerCase());
                            if ("getBigDecimal".equals(method.getName())) {
                                return v == null ? null : Values.toDecimal(v);
                            }
                            if ("getString".equals(method.getName())) {
                                return v == null ? null : v.toString();
                            }
                            if ("getLong".equals(method.getName())) {
                                return Values.toLong(v);
                            }
                            if ("getInt".equals(method.getName())) {
                                return (int) Values.toLong(v);
                            }
                            return v;
                        default:
                            throw new UnsupportedOperationException("result set " + method.getName());
                    }
                });
    }
}
