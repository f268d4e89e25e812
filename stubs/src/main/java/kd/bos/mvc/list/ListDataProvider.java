// Stand-in for the host platform: fetches a list's rows, a page at a time, from the store.
package kd.bos.mvc.list;

import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private QFilter[] filters;

    /** The host tells the provider which entity and filters its list shows. */
    public void setQuery(String entityName, QFilter[] filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    /** The rows from start on, at most limit of them (all when limit is not positive). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.current().load(entityName, filters);
        int end = limit > 0 ? Math.min(rows.size(), start + limit) : rows.size();
        DynamicObjectCollection page = new DynamicObjectCollection(Meta.type(entityName), null);
        page.addAll(rows.subList(Math.min(start, end), end));
        return page;
    }
}
