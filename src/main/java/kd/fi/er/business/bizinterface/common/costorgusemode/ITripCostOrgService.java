package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

/**
 * Who bears a trip bill's costs: its cost department and company, on the header, the trip rows and their
 * expense rows.
 */
public interface ITripCostOrgService {

    /** One cost department is picked. */
    default void setOrgMultiSelect(IFormView view) {
        BasedataEdit costDept = view.getControl("costdept");
        if (costDept != null) {
            costDept.addBeforeF7SelectListener(e -> ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(false));
        }
    }

    /** A new bill's cost center ("std_costcenter") is its cost department's. */
    default void initCostCenter(IFormView view) {
        ErCostCenterUtil.dealCostCenter(view);
    }

    /**
     * The paying company ("paycompany") is the one the cost company pays through (see
     * CoreBaseBillServiceHelper.getDefaultPayCompany); with onlyWhenEmpty a paying company already set stays.
     */
    default void setFundingOrg(IFormView view, boolean onlyWhenEmpty) {
        IDataModel model = view.getModel();
        Object costCompany = model.getValue("costcompany");
        if (model.getProperty("paycompany") == null || costCompany == null || (onlyWhenEmpty && model.getValue("paycompany") != null)) {
            return;
        }
        model.setValue("paycompany", CoreBaseBillServiceHelper.getDefaultPayCompany((DynamicObject) costCompany));
    }

    /** Cost department and company must be filled when the company shows them on the header (show type 1). */
    default void setOrgMustInput(IFormView view) {
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        boolean must = companyId == null || ErCommonUtils.getExpenseAssumeShowTypes(companyId) == 1;
        for (String key : new String[]{"costdept", "costcompany"}) {
            BasedataEdit edit = view.getControl(key);
            if (edit != null) {
                edit.setMustInput(must);
            }
        }
    }

    /** The bill keeps where its company shows the cost bearers ("expensesassumeshowtypes"), not marking it changed. */
    default void setExpenseAssumeShowTypes(IDataModel model) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (companyId == null || model.getProperty("expensesassumeshowtypes") == null) {
            return;
        }
        model.beginInit();
        model.setValue("expensesassumeshowtypes", String.valueOf(ErCommonUtils.getExpenseAssumeShowTypes(companyId)));
        model.endInit();
    }

    /** Whether the cost bearers taken from the source bills may be changed ("enablealtercostbear"). */
    default void enableAlterCostOrgInfo(IDataModel model) {
        if (model.getProperty("enablealtercostbear") == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        model.beginInit();
        model.setValue("enablealtercostbear", CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(
                companyId == null ? Long.valueOf(0L) : companyId, model.getDataEntity()));
        model.endInit();
    }

    /** The header cost department changed: the cost company is its company, and every trip row bears it. */
    default void costDeptChange(IFormView view, DynamicObject costDept) {
        IDataModel model = view.getModel();
        if (costDept == null) {
            return;
        }
        Long company = CoreBaseBillServiceHelper.initCompanyByDept((Long) costDept.getPkValue());
        if (company != null && !company.equals(ErCommonUtils.getPk(model.getValue("costcompany")))) {
            model.setValue("costcompany", company);
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            model.setValue("entrycostdept", costDept.getPkValue(), i);
        }
    }

    /** The header cost company changed: every trip row bears it. */
    default void cotsCompanyChange(IFormView view, DynamicObject costCompany) {
        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), i);
        }
    }

    /** A trip row's cost department changed: its expense rows bear it ("travelcostdept"). */
    default void entryCostDeptChange(IDataModel model, DynamicObject costDept, int row) {
        setOnExpenseRows(model, row, "travelcostdept", costDept);
    }

    /** A trip row's cost company is its cost department's company. */
    default void setEntryCostCompany(IFormView view, DynamicObject costDept, int row) {
        if (costDept != null) {
            Long company = CoreBaseBillServiceHelper.initCompanyByDept((Long) costDept.getPkValue());
            if (company != null) {
                view.getModel().setValue("entrycostcompany", company, row);
            }
        }
    }

    /** A trip row's cost company changed: its expense rows bear it ("travelcostcompany"). */
    default void entryCostCompany(IDataModel model, DynamicObject costCompany, int row) {
        setOnExpenseRows(model, row, "travelcostcompany", costCompany);
    }

    /** The trip rows whose expense item the new company may not use are deleted (see TripReimburseServiceHelper). */
    default boolean delTripItemByExpenseItem(IDataModel model, Object oldCompany, DynamicObject newCompany) {
        return TripReimburseServiceHelper.delTripItemByExpenseItem(model, newCompany);
    }

    /** A new applying organization in another company: the trips' travelers start again from the applier. */
    default void resetTraveler(IDataModel model, Long companyId) {
        if (companyId != null && !companyId.equals(ErCommonUtils.getPk(model.getValue("company")))) {
            kd.fi.er.business.utils.TripBillTravelerUtils.initGetTravelerDefaultValue(model);
        }
    }

    static void setOnExpenseRows(IDataModel model, int tripRow, String field, DynamicObject value) {
        if (tripRow < 0 || tripRow >= model.getEntryRowCount("tripentry") || model.getProperty(field) == null) {
            return;
        }
        int rows = model.getEntryRowEntity("tripentry", tripRow).getDynamicObjectCollection("entryentity").size();
        for (int j = 0; j < rows; j++) {
            model.setValue(field, value == null ? null : value.getPkValue(), j, tripRow);
        }
    }
}
