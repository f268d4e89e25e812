// Stand-in for the host platform: a field of an entity as a filter or sort names it (entry fields with their entry).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fullFieldName;

    private FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The field of this id: a header field by its name, an entry's field as "entry.field". */
    public static FilterField create(MainEntityType type, String fieldId) {
        if (type.getProperty(fieldId) != null || fieldId.contains(".")) {
            return new FilterField(fieldId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(fieldId) != null) {
                return new FilterField(p.getName() + "." + fieldId);
            }
        }
        return new FilterField(fieldId);
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
