package kd.fi.er.business.bizinterface.common.user;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The applier (the person a bill is for) of the bill forms: his starting values, his credit level and the change
 * of applier through the applier lookup (a user and one of his jobs, answered under "er_changeapplier").
 */
public interface IUserInfoService {

    /**
     * The applier lookup ("applier") answers to the plugin under the action id "er_changeapplier", so a person
     * picked there goes through chooseApplierCloseCallBack with the job (department) row picked with him.
     */
    default void beforeShowApplier(IFormView view, AbstractFormPlugin plugin) {
        Control control = view.getControl("applier");
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).addBeforeF7SelectListener(
                    e -> e.getFormShowParameter().setCloseCallBack(new CloseCallBack(plugin, "er_changeapplier")));
        }
    }

    /** A new bill starts from the user's values (see CoreBaseBillServiceHelper.createNewData), in the fields it has. */
    default void setUserInfo(IFormView view, long userId) {
        Map<String, Object> values = CoreBaseBillServiceHelper.createNewData(userId);
        CoreBaseBillServiceHelper.initObjByMap(view.getModel(), values);
    }

    /** Shows the applier's credit level in the label "creditlevel"; hides it when he has none. */
    default void setUserCreditLevel(IFormView view) {
        IDataModel model = view.getModel();
        Long applier = model.getProperty("applier") == null ? null : ErCommonUtils.getPk(model.getValue("applier"));
        String level = applier == null || applier == 0L ? null
                : CreditLevelServiceHelper.getCreditLevelByUserAndView(String.valueOf(applier), view);
        if (StringUtils.isEmpty(level)) {
            view.setVisible(false, "creditlevel");
        } else if (view.getControl("creditlevel") instanceof Label) {
            view.setVisible(true, "creditlevel");
            ((Label) view.getControl("creditlevel")).setText(level);
        }
    }

    /**
     * The applier picked (the first selected row: the user, and as entry key the job row of bos_user picked with
     * him) becomes the bill's applier; his phone and that job's position, department (org, cost department) and
     * company (company, cost company as the department's accounting org), and the company's base currency follow.
     * Nothing changes when nothing was picked or the user is unknown.
     */
    default void chooseApplierCloseCallBack(IFormView view, AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        Object returned = event.getReturnData();
        if (!(returned instanceof Iterable) || !((Iterable<?>) returned).iterator().hasNext()) {
            return;
        }
        ListSelectedRow row = (ListSelectedRow) ((Iterable<?>) returned).iterator().next();
        Long userId = ErCommonUtils.getPk(row.getPrimaryKeyValue());
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return;
        }
        DynamicObject job = null;
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            if (job == null && !entry.getBoolean("ispartjob")
                    || row.getEntryPrimaryKeyValue() != null && row.getEntryPrimaryKeyValue().equals(entry.getPkValue())) {
                job = entry;
            }
        }
        IDataModel model = view.getModel();
        set(model, "applier", userId);
        set(model, "tel", user.getString("phone"));
        DynamicObject dept = job == null ? null : job.getDynamicObject("dpt");
        if (dept == null) {
            return;
        }
        Long deptId = (Long) dept.getPkValue();
        set(model, "applierpositionstr", job.getString("position"));
        Long company = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        set(model, "company", company);
        set(model, "org", deptId);
        set(model, "costdept", deptId);
        Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
        set(model, "costcompany", costCompany == null ? company : costCompany);
        set(model, "currency", BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"),
                model.getProperty("costcompany") == null ? null : model.getValue("costcompany")));
        setUserCreditLevel(view);
    }

    /** Writes a value into a header field the bill has. */
    static void set(IDataModel model, String field, Object value) {
        if (model.getProperty(field) != null) {
            model.setValue(field, value);
        }
    }
}
