package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Narrows a cost center lookup (bos_costcenter) to the enabled cost centers of the cost department beside it:
 * the header's "costdept" for the header center, the row's "entrycostdept" for a row's center. Without a cost
 * department only the enabled ones are offered.
 */
public class BeforeCostCenterF7SelectListener implements BeforeF7SelectListener {
    private final IFormView view;

    public BeforeCostCenterF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = view.getModel();
        String key = e.getSource() instanceof BasedataEdit ? ((BasedataEdit) e.getSource()).getKey() : null;
        String deptField = "std_entrycostcenter".equals(key) ? "entrycostdept" : "costdept";
        Object dept = model.getProperty(deptField) == null ? null
                : ("entrycostdept".equals(deptField) ? model.getValue(deptField, e.getRow()) : model.getValue(deptField));
        QFilter filter = new QFilter("enable", "=", "1");
        if (dept instanceof DynamicObject) {
            filter.and(new QFilter("dept", "=", ErCommonUtils.getPk(dept)));
        }
        e.addCustomQFilter(filter);
    }
}
