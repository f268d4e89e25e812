/*
 * Keeps the cost-bearing department, cost-bearing company and cost center of a mobile expense bill
 * consistent between the header and the expense entry rows. On registration it hooks F7 filters on
 * those fields. After data is created, loaded or bound, it stores the company's expense-assume
 * show type in expensesassumeshowtypes and hides cost-center fields by that type. On a header
 * change it copies the value into entry rows according to the bill's cost-org show type, before
 * submit it runs the cost-org check, and after row 0 of the expense entry is deleted it refills
 * the header from the new first row. Subclasses supply the entry name and the per-row check.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 承担部门-抽象类
 */
public abstract class AbstractFirstPageCostCompanyMobPlugin extends AbstractBillPlugIn implements ICostCompanyProp,
        ICostOrgService {

    /**
     * Maps each header field to the entry field it is copied into; a header name missing here is
     * not synced by propertyChanged.
     */
    private static final Map<String, String> entryKeyByHeads = new HashMap<>();

    static {
        entryKeyByHeads.put("costdept", "entrycostdept");
        entryKeyByHeads.put("costcompany", "entrycostcompany");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setCostDeptF7Filter();
        setCostCompanyF7Filter();
        costCenterF7Filter();// 成本中心
    }

    // 初始化成本中心过滤
    private void costCenterF7Filter() {
        // The header and entry cost-center pickers share one listener built on the view, and each
        // is hooked only if the control exists on this form.
        BasedataEdit costCenterF7 = (BasedataEdit) this.getControl("std_costcenter");
        BasedataEdit entryCostCenterF7 = (BasedataEdit) this.getControl("std_entrycostcenter");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener =
                new BeforeCostCenterF7SelectListener(this.getView());
        if (costCenterF7 != null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    protected void setCostDeptF7Filter() {
        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener =
                    new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }

    }

    protected void setCostCompanyF7Filter() {

        // Company and department are read once here, at listener registration, and passed as
        // primary keys, so the filter uses the values present at that moment; if either is empty,
        // or the control is absent, no filter is added.
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("costcompany");
        Object costDept = this.getModel().getValue("costdept");
        Object company = this.getModel().getValue("company");
        if (costCompanyF7 == null || costDept == null || company == null) {
            return;
        }

        BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener =
                new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
        costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);

    }

    @Override
    public void afterBindData(EventObject e) {
        // setCostCompanyShowType writes a field, which would mark the model as changed; the flag
        // is saved and restored so binding data does not look like a user edit.
        boolean dataChanged = this.getModel().getDataChanged();
        setCostCompanyShowType();
        this.getModel().setDataChanged(dataChanged);
        ErCostCenterUtil.dealCostCenter(this.getView());
        costCenterShowRule();
    }

    // 成本中心字段显示隐藏规则
    private void costCenterShowRule() {
        // 取公司字段值，如果公司为空，则取父页面公司值
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object company = model.getValue("company");
        // An entry page may have no company of its own, so the parent page's company is used;
        // without either, nothing is hidden.
        if (company == null) {
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                company = parentView.getModel().getValue("company");
            }
        }
        Long companyPk = ErCommonUtils.getPk(company);
        if (companyPk == null) {
            return;
        }
        // 获取承担部门显示类型
        int expenseAssumeShowTypes = ErCommonUtils.getExpenseAssumeShowTypes(companyPk);
        String costOrgUseMode = ErCommonUtils.getCostOrgUseMode(companyPk);
        // Mode '0' leaves all cost-center fields visible.
        if (costOrgUseMode.equals("0")) {
            return;
        }
        Iterator<Map.Entry<String, ThreeTuple<String, String, String>>> iterator =
                ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.entrySet().iterator();
        // Show type 1 hides, in every card entry named by a map key, that mapping's cost-center
        // field item3; show type 2 hides only the head mapping's item3 on the view; other types
        // hide nothing.
        while (iterator.hasNext()) {
            Map.Entry<String, ThreeTuple<String, String, String>> next = iterator.next();
            String key = next.getKey();
            ThreeTuple<String, String, String> itemMapping = next.getValue();
            // 按承担部门显示类型隐藏对应的成本中心字段
            if (expenseAssumeShowTypes == 1) {
                CardEntry cardEntry = (CardEntry) this.getControl(key);
                if (cardEntry != null) {
                    cardEntry.setChildVisible(false, 0, new String[]{itemMapping.item3});
                }
            }
            if (expenseAssumeShowTypes == 2 && key.equals("head")) {
                view.setVisible(false, new String[]{itemMapping.item3});
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置承担部门字段显示类型
        setCostCompanyShowType();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 设置承担部门字段显示类型
        setCostCompanyShowType();
    }

    private void setCostCompanyShowType(DynamicObject company) {
        // With no company the show type cannot be looked up, so the user is told to fill it in and
        // the field keeps its value.
        if (company == null) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请填写“公司”。", "AbstractFirstPageCostCompanyMobPlugin_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        int costCompanyshowType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
        this.getModel().setValue("expensesassumeshowtypes", costCompanyshowType);
    }

    // 设置承担部门字段显示类型
    private void setCostCompanyShowType() {
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        this.setCostCompanyShowType(company);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(getView());

        // Only the first change in the set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();// 新值

        String entrycost_property = entryKeyByHeads.get(name);

        if (entrycost_property != null) {
            // Clearing a header cost field is undone by writing the old value back.
            if (newValue == null) {// 非空设置
                model.setValue(name, e.getChangeSet()[0].getOldValue());
                return;
            }
            DynamicObject newCostDO = (DynamicObject) newValue;
            Object newValueId = newCostDO == null ? null : (Long) newCostDO.getPkValue();

            int entryRowCount = model.getEntryRowCount(getExpenseEntryName());

            // Example with three entry rows: under type '1' a new costdept sets entrycostdept in
            // rows 0, 1 and 2 to its id; under type '2' only row 0 is set; under type '3' only a
            // costcompany change is copied, to every row's entrycostcompany, and a costdept change
            // copies nothing.
            if (StringUtils.equals(costCompanyshowType, "1")) {// 1、承担部门字段显示在费用分录行上
                for (int i = 0; i < entryRowCount; i++) {
                    model.setValue(entrycost_property, newValueId, i);
                }
            } else if (StringUtils.equals(costCompanyshowType, "2")) {// 2、承担部门显示位置是在单据头上
                if (entryRowCount > 0) {
                    model.setValue(entrycost_property, newValueId, 0);
                }
            } else if (StringUtils.equals(costCompanyshowType, "3") && StringUtils.equals("costcompany", name)) {// 3、只同步承担公司到分录
                for (int i = 0; i < entryRowCount; i++) {
                    model.setValue("entrycostcompany", newValueId, i);
                }
            }
        } else if (StringUtils.equals(name, "company")) {
            setCostCompanyShowType((DynamicObject) newValue);
        }

        // The new department object and its row index are handed to the subclass check.
        if ("entrycostdept".equals(name)) {// 分录承担部门变更
            checkExpenseItem((DynamicObject) e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getRowIndex());
        }
    }

    /**
     * 分录承担部门变更时调用
     *
     * @param expenseItem
     * @param rowIndex
     */
    protected abstract void checkExpenseItem(DynamicObject expenseItem, int rowIndex);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 提交前检查
        Object source = args.getSource();
        // Only the submit operation is checked; other operations, and Submit with another key,
        // pass through.
        if (source instanceof Submit && ((Submit) source).getOperateKey().equals("submit")) {
            StringBuilder sb = this.checkCostOrgBeforeSubmit(getView(), getExpenseEntryName());
            if (sb.length() > 0) {
                // The last character of the collected messages is dropped before they are shown,
                // and the submit is cancelled.
                String msg = sb.substring(0, sb.length() - 1);
                args.setCancel(true);
                this.getView().showErrorNotification(msg);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (getExpenseEntryName().equals(entryName)) {
            int[] rowIndexs = e.getRowIndexs();
            for (int row : rowIndexs) {
                // Only deleting the first row matters, because the header mirrors the first
                // remaining row; after the deletion, row 0 holds the row that followed it.
                if (row == 0) {
                    // 业务组织取第一行的值
                    int count = getModel().getEntryRowCount(getExpenseEntryName());

                    if (count > 0) {
                        Object costDept = getModel().getValue("entrycostdept", 0);
                        Object costCompany = getModel().getValue("entrycostcompany", 0);
                        // The header is refilled only when both values exist and the show type is
                        // '2' or '3'.
                        if (costDept != null && costCompany != null) {
                            String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                            if (StringUtils.equalsAny(costCompanyshowType, "2", "3")) {
                                // costdept is set between beginInit and endInit so its change
                                // handling does not push the value back to the entries, and
                                // updateView refreshes the control explicitly; costcompany is set
                                // normally, so propertyChanged runs for it.
                                getModel().beginInit();
                                getModel().setValue("costdept", ((DynamicObject) costDept).getPkValue());
                                getModel().endInit();
                                getView().updateView("costdept");
                                getModel().setValue("costcompany", ((DynamicObject) costCompany).getPkValue());
                            }
                        }
                        Object costCenter = null;
                        // std_entrycostcenter is preferred; entrycostcenter is read only when the
                        // form lacks the std field and does have that one.
                        if (getModel().getProperty("std_entrycostcenter") == null) {
                            if(getModel().getProperty("entrycostcenter") != null){
                                costCenter = getModel().getValue("entrycostcenter", 0);
                            }
                        } else {
                            costCenter = getModel().getValue("std_entrycostcenter", 0);
                        }
                        // An empty cost center leaves std_costcenter as it was.
                        if(costCenter != null){
                            getModel().setValue("std_costcenter", costCenter);
                        }
                    }
                    // Once row 0 is handled, the other deleted indexes are not examined.
                    break;
                }
            }
        }
    }
}
