// Stand-in for the host platform: a basedata field on a form, with its lookup (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** A person picks the row with this id in the lookup (or types its id): the field takes it, then the listeners hear it. */
    public void selectF7(Object pk, int row, boolean typed) {
        view.getModel().setValue(key, pk, row);
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, typed ? null : new ListSelectedRow(pk));
        if (typed) {
            e.getInputValues().add(pk);
        }
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(e);
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** A person opens the lookup on a row: the listeners narrow it, then it shows the base entity's rows; null when cancelled. */
    public List<DynamicObject> openF7(int row) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, row);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        if (!((kd.bos.list.ListShowParameter) e.getFormShowParameter()).isMultiSelect()) {
            ((kd.bos.mvc.form.FormView) view).record("f7 " + key + " single select");
        }
        IDataEntityProperty p = view.getModel().getProperty(key);
        if (p instanceof kd.bos.entity.property.MulBasedataProp) {
            p = ((kd.bos.entity.property.MulBasedataProp) p).getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
        }
        String entity = p instanceof kd.bos.entity.property.ItemClassProp
                ? (String) view.getModel().getValue(((kd.bos.entity.property.ItemClassProp) p).getTypePropName(), row)
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : key;
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(qFilters);
        filters.addAll(((kd.bos.list.ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters());
        return Store.current().load(entity, filters.toArray(new QFilter[0]));
    }

    private final List<QFilter> qFilters = new ArrayList<>();

    /** The control's own conditions on its lookup (the live list: conditions added to it narrow the lookup). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Whether the field must be filled in before saving (shown on the view as the control's state). */
    public void setMustInput(boolean mustInput) {
        ((kd.bos.mvc.form.FormView) view).setControlState(key, "mustInput", mustInput);
    }

    private boolean f7MultipleSelect = true;

    /** Whether the lookup lets a person pick several rows; the list opens accordingly. */
    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
        ((kd.bos.mvc.form.FormView) view).setControlState(key, "f7MultipleSelect", f7MultipleSelect);
    }
}
