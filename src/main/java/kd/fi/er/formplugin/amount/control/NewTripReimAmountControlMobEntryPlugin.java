/*
 * Shows the remaining expense quota on a mobile trip reimbursement entry line, and keeps
 * per-person quota lines to a single traveler. When data is bound, the happen-date picker is
 * limited from the parent bill's model and the balance is computed. Any change to a field in
 * reimburseControlRelativeFields recomputes the balance. The balance is worked out by filling a
 * QuotaAmountBO and passing it to the mode that QuotaCtrlModeFactory picks. It is written as text
 * into travelbalanceamount on row 0, or "--" when any precondition fails. Both writers restore the
 * model's data-changed flag afterwards.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 移动端费用额度分录
 */
public class NewTripReimAmountControlMobEntryPlugin extends AbstractMobBillPlugIn {

    private static final Log log = LogFactory.getLog(NewTripReimAmountControlMobEntryPlugin.class);
    /**
     * A property change whose name is in this list triggers showExpenseBalanceAmount at the end of
     * propertyChanged.
     */
    protected static final String[] reimburseControlRelativeFields = new String[]{"travelexpenseitem", "entrycurrency",
            "travelcostdept", "travelhappendate","trip2travelers"};


    @Override
    public void registerListener(EventObject e) {
        addTravelersF7BeforeFilter();
    }


    private void addTravelersF7BeforeFilter() {
        MulBasedataEdit applierF7 = this.getControl("trip2travelers");
        // The travelers control may be absent from this entry form; then no picker hook is added.
        if (applierF7 == null) {
            return;
        }
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 额度控制规则为个人的，人员字段需单选
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Read from row 0 when the picker opens, so the selection mode follows the current
            // expense item.
            DynamicObject travelexpenseitem = (DynamicObject) getModel().getValue("travelexpenseitem", 0);
            if (travelexpenseitem != null) {
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                if ("1".equals(isreimburseamountctl)) {
                    // Only control flag "1" switches the picker to single select; any other flag
                    // keeps the default mode.
                    listShowParameter.setMultiSelect(false);
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // With no parent view, neither the date range nor the balance is set, since both depend on
        // the parent bill.
        if (getView().getParentView() == null) {
            return;
        }
        IDataModel parentModel = getView().getParentView().getModel();
        QuotaCtrlUtil.setHappenDateSelectedRange(parentModel, new DateEdit[]{this.getControl("travelhappendate")});
        showExpenseBalanceAmount();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change-set entry is examined; its row index is used for the traveler
        // reset below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "travelexpenseitem": {
                if (newValue == null) {
                    // With no item there is no traveler reset; the recalculation at the end
                    // then shows the placeholder.
                    break;
                }
                DynamicObject travelexpenseitem = (DynamicObject) newValue;
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(getModel().getValue("company")));
                // A reset needs all three: control flag "1", quota enabled for this entity type in
                // the company's employee-control bill list, and a bill that is not a card-grid
                // trip reimbursement.
                if ("1".equals(isreimburseamountctl)
                        && ReimburseControlUtils.enableQuota(getModel().getDataEntityType().getName(), empCltList)
                        && ! ErEntityTypeUtils.isCardGridTripReimburseBill(getView().getEntityId())
                ) {
                    DynamicObjectCollection trip2travelers = (DynamicObjectCollection) getModel().getValue("trip2travelers",rowindex);
                    // Zero or one traveler is left as is; two or more are replaced by the parent
                    // bill's applier alone, followed by a tip.
                    if (trip2travelers.size() > 1) { // 在改变费用项目时，做下校验，如果多个人且选择了个人维度额度的，重置为申请人。
                        DynamicObject applierOb = (DynamicObject) getView().getParentView().getModel().getValue("applier");
                        Long pkid = (Long) applierOb.getPkValue();
                        Long[] applierIds = new Long[]{pkid};
                        getModel().setValue("trip2travelers", applierIds,rowindex);
                        getView().showTipNotification(ResManager.loadKDString(
                                "个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。",
                                "NewTripReimAmountControlMobEntryPlugin_0", "fi-er-formplugin", new Object[0]));
                    }
                }
                break;
            }
        }
        // Runs after the switch, so a new expense item also refreshes the balance once any
        // traveler reset is done.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
            showExpenseBalanceAmount();
        }
    }

    /**
     * 显示费用项目额度余额，不满足展示条件时显示默认值
     */
    private void showExpenseBalanceAmount() {
        //不然更新视图会弹未保存提示
        boolean ischange = getModel().getDataChanged();
        // 未填写公司不展示余额
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        // Each check below writes "--" and returns on failure, so the quota service is reached
        // only when every input is present.
        if (company == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 判断单据状态是否展示余额
        String billstatus = (String) getModel().getValue("billstatus");
        // A null status passes; statuses outside A, B, C and D show "--", and B or C later also
        // exclude the parent bill.
        if (billstatus != null && !(Arrays.asList("A", "D", "B", "C").contains(billstatus))) {
            setBalanceAmountDefaultValue();
            return;
        }
        //未填写币种不展示余额
        DynamicObject entrycurrency = (DynamicObject) getModel().getValue("entrycurrency", 0);
        if (entrycurrency == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 未填写发生日期不展示余额
        Date travelhappendate = (Date) getModel().getValue("travelhappendate", 0);
        if (travelhappendate == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        //未填写费用项目不展示余额
        DynamicObject expenseitem = (DynamicObject) getModel().getValue("travelexpenseitem", 0);
        if (expenseitem == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 获取费用项目控制方式
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        // Flag values other than "0" to "3" pass this chain without a user or department id being
        // set on the BO.
        if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
            //控制方式为0或3时不展示
            setBalanceAmountDefaultValue();
            return;
        } else if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers = (DynamicObjectCollection) getModel().getValue("trip2travelers", 0);
            // The balance is per person only when exactly one traveler is chosen; fbasedataid.id
            // is the referenced record's id on that row.
            if (travelers == null || travelers.size() != 1) {
                // 没有选择人 或者多个人都不展示
                setBalanceAmountDefaultValue();
                return;
            }
            Long trip2travelers = ErCommonUtils.getPk(((DynamicObject) travelers.get(0)).get("fbasedataid.id"));
            if (trip2travelers == null) {
                // 没有选择人就不展示余额
                setBalanceAmountDefaultValue();
                return;
            }
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject travelquotactldept = (DynamicObject) getModel().getValue("travelquotactldept", 0);
            if (travelquotactldept == null) {
                // 没有选择受控部门就不展示余额
                setBalanceAmountDefaultValue();
                return;
            }
        }
        // 未开启额度控制不展示余额
        if (!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 获取额度控制公司
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 获取人员和部门系统参数
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));
        // The entity id is taken from the parent view here, whereas propertyChanged uses this
        // model's entity type name.
        String entity = getView().getParentViewNoPlugin().getEntityId();
        // The balance is shown when the bill type is in either the employee or the department
        // control list.
        if (!ReimburseControlUtils.enableQuota(entity, empCltList) && !ReimburseControlUtils.enableQuota(entity, deptCltList)) {
            setBalanceAmountDefaultValue();
            return;
        }
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(amountControlCompanyDO.getPkValue()));
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        reimAmountBO.setExpenseItemId(ErCommonUtils.getPk(expenseitem.getPkValue()));
        reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
        reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
        reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
        reimAmountBO.setCtrlMode(isreimburseamountctl);
        // entrycurrency was checked for null above, so only the header currency can fall back to
        // 0.
        Long tripcurrencyId = entrycurrency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(entrycurrency.getPkValue());
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        Long currencyId = currency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(currency.getPkValue());
        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers = (DynamicObjectCollection) getModel().getValue("trip2travelers", 0);
            Long travelerId = ErCommonUtils.getPk(((DynamicObject) travelers.get(0)).get("fbasedataid.id"));
            reimAmountBO.setUserOrDeptId(travelerId);
            //获取人员币种设置的本位币
            String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
            // genQuotaCurrency picks the quota currency from the setting and the two currency ids;
            // that currency id later formats the amount.
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject travelquotactldept = (DynamicObject) getModel().getValue("travelquotactldept", 0);
            reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(travelquotactldept.getPkValue()));
            //获取部门币种设置的本位币
            String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, tripcurrencyId, currencyId);
        }
        // 获取发生月份
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(travelhappendate);
        // Calendar.MONTH counts from zero, so a date in March gives MONTH 2, and 2 + 1 yields
        // YearMonth.of(year, 3).
        reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
        boolean isAduit = false;
        // For statuses B and C, the parent bill's own id is passed as an id to exclude from the
        // quota query.
        if (Arrays.asList("B", "C").contains(billstatus)) {
            isAduit = true;
        }
        List<Long> excludeReimbureBillIds = new ArrayList<>();
        if (isAduit) {
            excludeReimbureBillIds.add((Long) getView().getParentView().getModel().getDataEntity().getPkValue());
            log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
        }
        reimAmountBO.setNotInIds(excludeReimbureBillIds);
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
        // Only control type "2" hides a missing balance; any other type shows a null balance as
        // zero.
        if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
            // 控制类型为2且无余额时不显示余额
            setBalanceAmountDefaultValue();
            return;
        } else if (balanceAmount == null) {
            balanceAmount = BigDecimal.ZERO;
        }
        String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
        getModel().setValue("travelbalanceamount", balanceAmountStr, 0);
        getView().updateView("travelbalanceamount", 0);
        // Restores the flag read on entry, so writing the display value does not mark the bill as
        // edited.
        getModel().setDataChanged(ischange);
    }

    /**
     * Same display path as a computed balance, with "--" on row 0 and the data-changed flag
     * restored.
     */
    private void setBalanceAmountDefaultValue() {
        //不然更新视图会弹未保存提示
        boolean ischange = getModel().getDataChanged();

        getModel().setValue("travelbalanceamount", "--", 0);
        getView().updateView("travelbalanceamount", 0);
        getModel().setDataChanged(ischange);
    }


}
