// Stand-in for the host platform: the filter columns an entity offers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {

    /**
     * One column per field of the entity and its entries ("fieldName", "caption"); a reference field gives its
     * number and name ("field.number", "field.name"), and its id too when asked for ("field.id").
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : parameter.getEntityType().getAllFields().values()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || name.endsWith("_id")) {
                continue;
            }
            String caption = p.getDisplayName() == null ? name : p.getDisplayName().getLocaleValue();
            if (p instanceof BasedataProp) {
                if (parameter.isNeedBasedataIdField()) {
                    columns.add(column(name + ".id", caption));
                }
                columns.add(column(name + ".number", caption));
                columns.add(column(name + ".name", caption));
            } else {
                columns.add(column(name, caption));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
