// Stand-in for the host platform: the run's in-memory data store, entity number -> rows.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Store current = new Store(Collections.emptyMap());
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final List<String> changes = new ArrayList<>();
    private int depth;

    @SuppressWarnings("unchecked")
    public Store(Map<String, Object> db) {
        for (Map.Entry<String, Object> e : db.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : (List<Object>) e.getValue()) {
                rows.add(new LinkedHashMap<>((Map<String, Object>) row));
            }
            tables.put(e.getKey(), rows);
        }
    }

    public static Store current() {
        return current;
    }

    static void use(Store store) {
        current = store;
        Meta.reset();
    }

    public List<String> changes() {
        return changes;
    }

    public List<Map<String, Object>> rows(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public Map<String, Object> find(String entity, Object id) {
        for (Map<String, Object> row : rows(entity)) {
            if (Values.compare(row.get("id"), id) == 0) {
                return row;
            }
        }
        return null;
    }

    /** The row a reference names, as an entity; a bare one holding the id when the store lacks it. */
    @SuppressWarnings("unchecked")
    public DynamicObject loadRef(String entity, Object idOrRow) {
        DynamicObjectType type = Meta.type(entity);
        if (idOrRow instanceof Map) {
            return toObject(type, (Map<String, Object>) idOrRow);
        }
        Map<String, Object> row = depth > 3 ? null : find(entity, idOrRow);
        if (row == null) {
            DynamicObject bare = new DynamicObject(type);
            bare.set("id", Values.toLong(idOrRow));
            return bare;
        }
        return toObject(type, row);
    }

    /** One stored row as an entity of its type, references and entries resolved. */
    @SuppressWarnings("unchecked")
    public DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        depth++;
        try {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                IDataEntityProperty p = type.getProperty(e.getKey());
                Object raw = e.getValue();
                if (p instanceof kd.bos.entity.property.ItemClassProp) {
                    // the row's type field names the entity, whichever field the row gives first
                    kd.bos.entity.property.ItemClassProp itemClass = (kd.bos.entity.property.ItemClassProp) p;
                    obj.set(p.getName(), itemClass.loadOfType(row.get(itemClass.getTypePropName()), raw));
                } else if (p instanceof BasedataProp) {
                    obj.set(p.getName(), ((BasedataProp) p).load(raw));
                } else if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    for (Object r : raw == null ? Collections.emptyList() : (List<Object>) raw) {
                        rows.add(toObject(itemType, (Map<String, Object>) r));
                    }
                } else if (p == null && raw instanceof Map) {
                    obj.set(e.getKey(), toObject(Meta.inferType(e.getKey(), (Map<String, Object>) raw), (Map<String, Object>) raw));
                } else {
                    obj.set(e.getKey(), p == null ? raw : Values.convert(p.getPropertyType(), raw));
                }
            }
            return obj;
        } finally {
            depth--;
        }
    }

    public List<DynamicObject> load(String entity, QFilter[] filters) {
        DynamicObjectType type = Meta.type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(rows(entity))) {
            DynamicObject obj = toObject(type, row);
            if (accepts(filters, p -> path(obj, p))) {
                result.add(obj);
            }
        }
        return result;
    }

    static boolean accepts(QFilter[] filters, Function<String, List<Object>> getter) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(getter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values a dotted path reaches from an entity, through references and entry rows. */
    public static List<Object> path(Object root, String path) {
        List<Object> found = new ArrayList<>();
        if (!(root instanceof DynamicObject)) {
            return found;
        }
        DynamicObject obj = (DynamicObject) root;
        if (obj.values().containsKey(path) || path.indexOf('.') < 0) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                found.addAll((DynamicObjectCollection) v);
            } else {
                found.add(v);
            }
            return found;
        }
        int dot = path.indexOf('.');
        for (Object next : path(obj, path.substring(0, dot))) {
            found.addAll(path(next, path.substring(dot + 1)));
        }
        return found;
    }

    /**
     * A query: the selected fields ("a, b.c as x, entry.f") of the rows that pass the filters,
     * one result row per entry row when an entry's field is selected and per value of a multi-value field,
     * in the order of the order fields, selected or not; references give their ids.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType main = Meta.type(entity);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+|\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String name = parts[0];
            fields.add(new String[]{name, parts.length > 1 ? parts[1] : name});
            String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : null;
            if (head != null && main.getProperty(head) instanceof DynamicCollectionProperty) {
                entry = head;
            }
        }
        DynamicObjectType resultType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            resultType.addProperty(new DynamicProperty(f[1], Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        List<Function<String, List<Object>>> passed = new ArrayList<>();
        for (DynamicObject obj : load(entity, null)) {
            List<Object> rows = entry == null ? Collections.singletonList(null) : path(obj, entry);
            if (rows.isEmpty()) {
                // a row without entry rows still gives one result row, its entry fields empty
                rows = Collections.singletonList(null);
            }
            for (Object entryRow : rows) {
                String prefix = entry + ".";
                Function<String, List<Object>> getter = p -> entryRow != null && p.startsWith(prefix)
                        ? path(entryRow, p.substring(prefix.length())) : path(obj, p);
                if (accepts(filters, getter)) {
                    passed.add(getter);
                }
            }
        }
        // a selected alias orders as its field
        sort(passed, orderBys, (getter, p) -> getter.apply(fields.stream().filter(f -> f[1].equals(p))
                .map(f -> f[0]).findFirst().orElse(p)));
        for (Function<String, List<Object>> getter : passed) {
            List<DynamicObject> outs = Collections.singletonList(new DynamicObject(resultType));
            for (String[] f : fields) {
                // 'text' selects the text itself
                List<Object> v = f[0].startsWith("'") && f[0].endsWith("'") && f[0].length() > 1
                        ? Collections.singletonList(f[0].substring(1, f[0].length() - 1)) : getter.apply(f[0]);
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject row : outs) {
                    for (Object value : v.isEmpty() ? Collections.singletonList(null) : v) {
                        DynamicObject out = new DynamicObject(resultType);
                        out.values().putAll(row.values());
                        out.set(f[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                        next.add(out);
                    }
                }
                outs = next;
            }
            result.addAll(outs);
        }
        return top > 0 && result.size() > top
                ? new DynamicObjectCollection(resultType, null, new ArrayList<>(result.subList(0, top))) : result;
    }

    public static void sort(List<DynamicObject> rows, String orderBys) {
        sort(rows, orderBys, Store::path);
    }

    private static <T> void sort(List<T> rows, String orderBys, BiFunction<T, String, List<Object>> values) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = null;
        for (String o : orderBys.split(",")) {
            String[] parts = o.trim().split("\\s+");
            Comparator<T> c = (a, b) -> Values.compare(first(values.apply(a, parts[0])), first(values.apply(b, parts[0])));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static Object first(List<Object> v) {
        return v.isEmpty() ? null : v.get(0);
    }

    /** Saves an entity: new ids for new rows, references kept as ids, entries as row lists. */
    public Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        boolean isNew = Values.toLong(obj.getPkValue()) == 0L;
        if (isNew) {
            obj.set("id", nextId(entity));
        }
        Map<String, Object> row = toRow(obj);
        Map<String, Object> old = find(entity, obj.getPkValue());
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (old == null || !String.valueOf(old.get(e.getKey())).equals(String.valueOf(e.getValue()))) {
                changed.add(e.getKey() + "=" + Values.show(e.getValue()));
            }
        }
        if (old == null) {
            rows(entity).add(row);
        } else {
            old.putAll(row);
        }
        changes.add((old == null ? "insert " : "update ") + entity + " #" + obj.getPkValue() + " " + changed);
        return obj.getPkValue();
    }

    public boolean delete(String entity, Object id) {
        Map<String, Object> row = find(entity, id);
        if (row != null) {
            rows(entity).remove(row);
            changes.add("delete " + entity + " #" + id);
        }
        return row != null;
    }

    /**
     * New ids in this stub are one more than the largest id stored for the entity, and never below
     * 100001, so they run in order from what the run's rows hold; the platform's save instead
     * takes a new long id from its id generator, which toRow below calls for entry rows.
     */
    private long nextId(String entity) {
        long max = 100000L;
        for (Map<String, Object> row : rows(entity)) {
            max = Math.max(max, Values.toLong(row.get("id")));
        }
        return max + 1;
    }

    private Map<String, Object> toRow(DynamicObject obj) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (Values.toLong(r.getPkValue()) == 0L) {
                        r.set("id", ORM.create().genLongId(r.getDynamicObjectType()));
                    }
                    rows.add(toRow(r));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            row.put(e.getKey(), v);
        }
        return row;
    }

    /** The tables and changes as they are now, for a transaction to go back to. */
    public Object[] snapshot() {
        Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : tables.entrySet()) {
            copy.put(e.getKey(), deepCopy(e.getValue()));
        }
        return new Object[]{copy, changes.size()};
    }

    /** Goes back to a snapshot: a rolled back transaction's writes are undone and noted. */
    @SuppressWarnings("unchecked")
    public void restore(Object[] snapshot) {
        tables.clear();
        tables.putAll((Map<String, List<Map<String, Object>>>) snapshot[0]);
        int size = (Integer) snapshot[1];
        int undone = changes.size() - size;
        while (changes.size() > size) {
            changes.remove(changes.size() - 1);
        }
        changes.add("rollback " + undone + " change(s)");
    }

    @SuppressWarnings("unchecked")
    private static <T> T deepCopy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                copy.put(e.getKey(), deepCopy(e.getValue()));
            }
            return (T) copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object v : (List<Object>) value) {
                copy.add(deepCopy(v));
            }
            return (T) copy;
        }
        return value;
    }
}
