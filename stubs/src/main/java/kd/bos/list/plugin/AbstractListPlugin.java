// Stand-in for the host platform: the base of list plugins; its events do nothing until overridden.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    /** The rows a person ticked in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) getView()).getSelectedRows()
                : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }

    /** The primary key of the list row in focus (the one a person last clicked); null when none. */
    public Object getFocusRowPkId() {
        kd.bos.entity.datamodel.ListSelectedRow row = getView() instanceof kd.bos.list.IListView
                ? ((kd.bos.list.IListView) getView()).getCurrentSelectedRowInfo() : null;
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void listRowClick(kd.bos.list.events.ListRowClickEvent e) {
    }

    public void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent e) {
    }
}
