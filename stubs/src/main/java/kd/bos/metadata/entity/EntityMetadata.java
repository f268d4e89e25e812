// Stand-in for the host platform: an entity's metadata from its registration file: its fields and entry fields
// ("fields", "entries"), basedata fields carrying the lookup filter written under "fieldFilters".
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    /**
     * Items come from the app's JSON registration file, not from stored platform metadata, and a
     * number with no file yields an empty item list.
     */
    public EntityMetadata(String number) {
        JSONObject file = Meta.file(number);
        if (file == null) {
            return;
        }
        JSONObject filters = file.getJSONObject("fieldFilters");
        addItems(file.getJSONObject("fields"), filters);
        JSONObject entries = file.getJSONObject("entries");
        for (String entry : entries == null ? new JSONObject().keySet() : entries.keySet()) {
            items.add(new EntityItem<Object>(entry));
            addItems(entries.getJSONObject(entry), filters);
        }
    }

    private void addItems(JSONObject fields, JSONObject filters) {
        for (String key : fields == null ? new JSONObject().keySet() : fields.keySet()) {
            Object kind = fields.get(key);
            if (kind instanceof String && ((String) kind).startsWith("basedata:")) {
                String filter = filters == null ? null : filters.getString(key);
                items.add(new BasedataField(key, filter == null ? null : new FilterCondition(filter)));
            } else if (kind instanceof String && ((String) kind).startsWith("mulbasedata:")) {
                String filter = filters == null ? null : filters.getString(key);
                items.add(new MulBasedataField(key, filter == null ? null : new FilterCondition(filter)));
            } else {
                items.add(new EntityItem<Object>(key));
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
