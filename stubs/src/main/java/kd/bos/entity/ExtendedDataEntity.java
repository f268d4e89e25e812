// Stand-in for the host platform: a target bill made by a convert rule, with its index.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    /** A value the convert keeps beside the entity, such as "ConvertSource" (its source rows). */
    public Object getValue(String key) {
        return values.get(key);
    }

    /** Also sets the entity's own field of that name, where its type has one (as the platform does). */
    public void setValue(String key, Object value) {
        values.put(key, value);
        if (dataEntity != null && dataEntity.getDataEntityType() != null
                && dataEntity.getDataEntityType().getProperty(key) != null) {
            dataEntity.set(key, value);
        }
    }
}
