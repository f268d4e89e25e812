// Stand-in for the host platform: an open list on a computer.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

    /** The values the list's filter panel holds, by field. */
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The rows a person ticked in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
        // a ticked row carries its bill's number, as the list shows it
        for (kd.bos.entity.datamodel.ListSelectedRow row : selectedRows) {
            Map<String, Object> stored = row.getBillNo() != null || getBillFormId() == null ? null
                    : host.Store.current().find(getBillFormId(), row.getPrimaryKeyValue());
            if (stored != null && stored.get("billno") != null) {
                row.setBillNo(stored.get("billno").toString());
            }
        }
    }
}
