// Stand-in for the host platform: base data as an organization may use it.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * The base data rows the organization may use that pass the filter, by id: rows created by that
     * organization ("createorg"), or every row when the entity has no creating organization.
     */
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        if (Meta.type(entity).getProperty("createorg") != null) {
            filters.add(new QFilter("createorg.id", "=", orgId));
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.current().load(entity, filters.toArray(new QFilter[0]))) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    /**
     * The filter of the base data rows an organization may use: those it created ("createorg"), or every row
     * when the entity has no creating organization.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Meta.type(entity).getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return QFilter.isNotNull("id");
    }
    /**
     * The filter of the base data rows an organization may use, on a property holding their ids (e.g. "id"): the
     * property is one of the ids of the rows getBaseDataFilter lets through.
     */
    public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.current().load(entity, new QFilter[]{getBaseDataFilter(entity, orgId)})) {
            ids.add(row.getPkValue());
        }
        return new QFilter(property, "in", ids);
    }
}
