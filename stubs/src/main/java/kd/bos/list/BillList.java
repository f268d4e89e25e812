// Stand-in for the host platform: a list control on a form, showing the rows of a bill or base data entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** A person ticks rows of the list. */
    public void select(List<Object> pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            // ids of the app's entities are longs
            ListSelectedRow row = new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
            java.util.Map<String, Object> stored = getBillFormId() == null ? null : Store.current().find(getBillFormId(), pk);
            if (stored != null && stored.get("billno") != null) {
                row.setBillNo(stored.get("billno").toString());
            }
            if (stored != null && stored.get("billstatus") != null) {
                row.setBillStatus(stored.get("billstatus").toString());
            }
            selectedRows.add(row);
        }
    }

    /** The entity the list shows: the form's registration "billLists": {key: entity}. */
    public String getBillFormId() {
        JSONObject f = view == null ? null : Meta.file(view.getFormShowParameter().getFormId());
        JSONObject lists = f == null ? null : f.getJSONObject("billLists");
        String entity = lists == null ? null : lists.getString(key);
        // the rows control of a list shows the list's bill
        return entity == null && view instanceof IListView ? ((IListView) view).getBillFormId() : entity;
    }

    /** The rows the list shows: its listeners' filters applied to the store. */
    public List<DynamicObject> getRows() {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>());
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        if (filter != null) {
            e.getQFilters().add(filter);
        }
        e.getQFilters().addAll(dataPermQFilters);
        List<DynamicObject> rows = Store.current().load(getBillFormId(), e.getQFilters().toArray(new QFilter[0]));
        Store.sort(rows, e.getOrderBy());
        return rows;
    }

    public String getEntityId() {
        return getBillFormId();
    }

    /** Every row the list shows now, as rows a person could pick. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : getRows()) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        return all;
    }

    /** The list is fetched again from the store; the rows control of a list queries the list again. */
    public void refresh() {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).record("list " + key + " refreshed");
        }
        if (view instanceof kd.bos.mvc.list.AbstractListView && "billlistap".equals(key)) {
            ((kd.bos.mvc.list.AbstractListView) view).refresh();
        }
    }
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private QFilter filter;

    /** A filter the form sets on the list, on top of its listeners' filters. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    /** The row a person last tapped: the last ticked row; null when none. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    /**
     * The cells a person sees on the shown rows: the columns of the registration "listColumns": {key: {field:
     * type}} ("picture" cells hold their address as a one-element array), after the package listeners.
     */
    public List<Map<String, Object>> getCells(List<DynamicObject> rows) {
        List<Map<String, Object>> cells = new ArrayList<>();
        JSONObject f = view == null ? null : Meta.file(view.getFormShowParameter().getFormId());
        JSONObject all = f == null ? null : f.getJSONObject("listColumns");
        JSONObject columns = all == null ? null : all.getJSONObject(key);
        if (columns == null) {
            return cells;
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        for (BeforePackageDataListener l : new ArrayList<>(beforePackageDataListeners)) {
            l.beforePackageData(before);
        }
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String column : columns.keySet()) {
                List<Object> values = Store.path(row, column);
                Object value = values.isEmpty() ? null : values.get(0);
                String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                        : value == null ? "" : value.toString();
                Object format = "picture".equals(columns.getString(column)) ? new String[]{text} : text;
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(column), column, row, format);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(e);
                }
                Object result = e.getFormatValue();
                shown.put(column, result instanceof String[] ? String.join(",", (String[]) result) : result);
            }
            cells.add(shown);
        }
        return cells;
    }
}
