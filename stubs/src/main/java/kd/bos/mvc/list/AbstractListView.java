// Stand-in for the host platform: an open list; its rows are the bill's stored rows that pass its filters.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {
    protected AbstractListView(ListShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    private java.util.function.Supplier<java.util.List<kd.bos.orm.query.QFilter>> query;
    private java.util.List<kd.bos.orm.query.QFilter> qFilters;

    /** How the host builds the list's filters (its plugins' filter event); they are built now and at each refresh. */
    public void setQuery(java.util.function.Supplier<java.util.List<kd.bos.orm.query.QFilter>> query) {
        this.query = query;
        refresh();
    }

    /** The list is queried again: its filters are built afresh (once the host has set up its query). */
    public void refresh() {
        if (query != null) {
            qFilters = query.get();
        }
    }

    /** The filters of the list's last query. */
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public IListModel getListModel() {
        return this::getBillFormId;
    }

    /** The list's rows control ("billlistap"), a person's selection on it ("selected" in the run). */
    private kd.bos.list.BillList billList() {
        Object c = getControl("billlistap");
        return c instanceof kd.bos.list.BillList ? (kd.bos.list.BillList) c : null;
    }

    @Override
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        kd.bos.list.BillList list = billList();
        return list == null ? new kd.bos.entity.datamodel.ListSelectedRowCollection() : list.getSelectedRows();
    }

    @Override
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** A list's delete: its bill's rows ticked in its rows control, else those ticked in the list. */
    public void deleteSelected() {
        kd.bos.list.BillList list = billList();
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = list != null && !list.getSelectedRows().isEmpty()
                ? list.getSelectedRows() : getSelectedRows();
        for (Object pk : rows.getPrimaryKeyValues()) {
            host.Store.current().delete(getBillFormId(), pk);
        }
    }

    /**
     * A person opens one row of the list: it becomes the current row (with its stored bill status), then its bill
     * opens in edit status, after the plugins' beforeShowBill, unless a plugin cancels.
     */
    public void showBill(Object pk) {
        if (billList() != null) {
            billList().select(java.util.Collections.singletonList(pk));
        }
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk);
        parameter.setPageId(getBillFormId() + "-" + pk);
        parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, parameter);
        fire(p -> {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).beforeShowBill(e);
            }
        });
        if (!e.isCancel()) {
            showForm(parameter);
        }
    }
}
