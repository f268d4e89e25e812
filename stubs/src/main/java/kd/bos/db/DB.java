// Stand-in for the host platform: SQL statements, run over the store. Understood: "delete from T where C in (?, ...)"
// and "delete from T where C = ?". A table that metadata/tables.json maps to an entity's multi-value field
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

    /** Runs a statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher m = DELETE.matcher(sql);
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
}
