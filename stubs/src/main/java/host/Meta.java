// Stand-in for the host platform: the app's registration files (metadata/<id>.json) and the types built from them.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, JSONObject> FILES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    static void reset() {
        TYPES.clear();
    }

    /** The registration file metadata/<id>.json, or null. */
    public static JSONObject file(String id) {
        return FILES.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json")) {
                if (in == null) {
                    return null;
                }
                byte[] bytes = new byte[0];
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    byte[] joined = new byte[bytes.length + n];
                    System.arraycopy(bytes, 0, joined, 0, bytes.length);
                    System.arraycopy(buf, 0, joined, bytes.length, n);
                    bytes = joined;
                }
                return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity a form edits: its file's "entity", else the form id itself. */
    public static String entityOf(String formId) {
        JSONObject f = file(formId);
        return f != null && f.getString("entity") != null ? f.getString("entity") : formId;
    }

    public static List<String> plugins(String formId) {
        JSONObject f = file(formId);
        List<String> list = new ArrayList<>();
        if (f != null && f.getJSONArray("plugins") != null) {
            list.addAll(f.getJSONArray("plugins").toJavaList(String.class));
        }
        return list;
    }

    /** A new bill's default entry rows, as its form's registration declares them ("defaultRows": {entry: count}). */
    public static void addDefaultRows(kd.bos.dataentity.entity.DynamicObject bill, String formId) {
        JSONObject f = file(formId);
        JSONObject rows = f == null ? null : f.getJSONObject("defaultRows");
        for (String entry : rows == null ? new JSONObject().keySet() : rows.keySet()) {
            for (int i = 1; i <= rows.getIntValue(entry); i++) {
                bill.getDynamicObjectCollection(entry).addNew().set("seq", i);
            }
        }
    }

    /** The entity's type, from its registration file or, lacking one, from the stored rows' keys. */
    public static MainEntityType type(String entity) {
        MainEntityType cached = TYPES.get(entity);
        if (cached != null) {
            return cached;
        }
        JSONObject registration = file(entityOf(entity));
        MainEntityType type = registration != null && ("bill".equals(registration.getString("kind")) || "mobilebill".equals(registration.getString("kind")))
                ? new kd.bos.entity.BillEntityType(entity) : new MainEntityType(entity);
        TYPES.put(entity, type);
        type.addProperty(new DynamicProperty("id", Long.class));
        JSONObject f = file(entityOf(entity));
        if (f != null && (f.containsKey("fields") || f.containsKey("entries"))) {
            addFields(type, f.getJSONObject("fields"));
            // "names": the names a person sees for the header fields
            JSONObject names = f.getJSONObject("names");
            for (String key : names == null ? new JSONObject().keySet() : names.keySet()) {
                if (type.getProperty(key) instanceof DynamicProperty) {
                    ((DynamicProperty) type.getProperty(key)).setDisplayName(names.getString(key));
                }
            }
            JSONObject entries = f.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    EntryType row = new EntryType(key);
                    row.addProperty(new DynamicProperty("id", Long.class));
                    row.addProperty(new DynamicProperty("seq", Integer.class));
                    addFields(row, entries.getJSONObject(key));
                    type.addProperty(new EntryProp(key, row));
                }
            }
        } else {
            for (Map<String, Object> row : Store.current().rows(entity)) {
                inferFields(type, row);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            if (fields.get(name) instanceof JSONObject) {
                // a sub-entry: an entry nested in an entry's rows
                EntryType sub = new kd.bos.entity.EmbedSubEntryType(name);
                sub.addProperty(new DynamicProperty("id", Long.class));
                sub.addProperty(new DynamicProperty("seq", Integer.class));
                addFields(sub, fields.getJSONObject(name));
                type.addProperty(new EntryProp(name, sub));
                continue;
            }
            String kind = fields.getString(name);
            if (kind.startsWith("basedata:")) {
                type.addProperty(new BasedataProp(name, kind.substring("basedata:".length())));
                type.addProperty(new DynamicProperty(name + "_id", Long.class));
            } else if (kind.startsWith("itemclass:")) {
                // an item-class field: its entity is the value of the type field named
                type.addProperty(new kd.bos.entity.property.ItemClassProp(name, kind.substring("itemclass:".length())));
                type.addProperty(new DynamicProperty(name + "_id", Long.class));
            } else if (kind.startsWith("mulbasedata:")) {
                type.addProperty(new MulBasedataProp(name, kind.substring("mulbasedata:".length())));
            } else if ("combo".equals(kind)) {
                type.addProperty(new ComboProp(name));
            } else if (kind.startsWith("combo:")) {
                ComboProp combo = new ComboProp(name);
                for (String item : kind.substring("combo:".length()).split(",")) {
                    String[] vc = item.split("=", 2);
                    combo.getComboItems().add(new kd.bos.entity.ValueMapItem(vc[0],
                            new kd.bos.dataentity.entity.LocaleString(vc.length > 1 ? vc[1] : vc[0])));
                }
                type.addProperty(combo);
            } else {
                type.addProperty(new DynamicProperty(name, Values.classOf(kind)));
            }
        }
    }

    /** The type of an inline row with no registration of its own. */
    static DynamicObjectType inferType(String name, Map<String, Object> row) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", Long.class));
        inferFields(type, row);
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void inferFields(DynamicObjectType type, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (type.getProperty(e.getKey()) != null) {
                continue;
            }
            if (v instanceof List) {
                EntryType item = new EntryType(e.getKey());
                item.addProperty(new DynamicProperty("id", Long.class));
                for (Object r : (List<Object>) v) {
                    if (r instanceof Map) {
                        inferFields(item, (Map<String, Object>) r);
                    }
                }
                type.addProperty(new EntryProp(e.getKey(), item));
            } else if (!(v instanceof Map)) {
                Class<?> c = v instanceof BigDecimal ? BigDecimal.class
                        : v instanceof Integer || v instanceof Long ? Long.class
                        : v instanceof Boolean ? Boolean.class : Object.class;
                type.addProperty(new DynamicProperty(e.getKey(), c));
            }
        }
    }
}
