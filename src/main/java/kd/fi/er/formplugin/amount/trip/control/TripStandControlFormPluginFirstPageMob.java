/*
 * Runs travel-standard control on a mobile bill whose trip rows ("tripentry") hold detail rows
 * ("entryentity"), reacting to form events with helpers inherited from
 * AbstractTripStandControlFormPlugin. Binding applies the bill setting rules and recomputes
 * balance distances. Field edits cascade into recalculation of standard days, high-season days,
 * currencies, exchange rates and control amounts. Row adds and deletes refresh the balance
 * display. On submit, if the company parameters allow it, it sums detail rows per traveler and
 * dimension key, flags over-standard rows and may cancel the submit. A company change must reset
 * the trip-standard flag and reload system parameters before any of this recalculation is trusted.
 */
package kd.fi.er.formplugin.amount.trip.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.formplugin.amount.trip.control.template.FireRefreshTripStandFormPluginContext;
import kd.fi.er.formplugin.web.tripstandard.BeforeMulSeatgradeF7SelectListener;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;
import kd.fi.er.opplugin.amount.trip.control.DimensionMonster;
import kd.fi.er.opplugin.amount.trip.control.SumCheckValidateMonster;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang.StringUtils;

public class TripStandControlFormPluginFirstPageMob extends AbstractTripStandControlFormPlugin {
    private static final int ALL_VISIBLE = 63; // 全显
    private static Log logger = LogFactory.getLog(TripStandControlFormPlugin.class);
    /**
     * Callback id checked in confirmCallBack: closing a message box raised with this id closes the
     * view, whatever button was pressed, because only the id is compared.
     */
    private static final String CLOSECONFIRM = "close";//返回固定参数

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Layouts without a mulseatgrade control skip the registration. The listener is built with
        // the detail entry key and its expense item field.
        BasedataEdit mulSeatGrade= this.getView().getControl("mulseatgrade");
        if (mulSeatGrade != null){
            mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity"
                    , "expenseitem"));
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
        if(getOpenTripStand()){
            checkDimensionFields();
        }
    }

    private void checkDimensionFields() {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        if(CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())){
            this.getView().close();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The flag is read before any binding work because the recalculations below write into the
        // model and would otherwise mark an unedited bill as changed. It is restored as the last
        // step.
        boolean ischanged = getModel().getDataChanged();

        super.afterBindData(e);
        commonAfterBindData();

        // All five rule steps take the same bill setting rule info. They run after
        // commonAfterBindData so they act on the values that step has bound.
        BillSettingRuleUtil.setFormTitleForPC(this.getBillSettingRuleInfo() , this.getView());
        BillSettingRuleUtil.setFieldNameForPC(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldMustInput(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldLock(this.getBillSettingRuleInfo(), this.getView());
        this.pageRules();
        //下推生成的单据重新填充连续行程日历天数
        if(this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // Passing -1 recalculates every trip row, since a pushed bill has no single edited row
            // whose neighbours need fixing.
            fixContinuousTripDays(-1);
        }

        this.calculateBalaceDistance(this.getView());

        // 恢复绑定数据前的数据变更标识
        this.getModel().setDataChanged(ischanged);
    }

    private void pageRules() {
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so rowIndex, parentIndex and the old and
        // new values all describe that one change.
        ChangeData changeData = e.getChangeSet()[0];

        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        //申请单位变化影响
        if("company".equals(propName)){
            //重置是否启用控标属性
            setOpenTripStandNull();
            //重新获取系统参数
            setStdControlSystemParam(getModel());
            //差旅区域
            refreshAllTripEntryTripArea(getView(), newValue);
            if (getOpenTripStand()) {
                FireRefreshTripStandFormPluginContext fireRefreshTripStandContext = new FireRefreshTripStandFormPluginContext(getView());
                fireRefreshTripStandContext.headerFieldChange();
            }else{
                clearTripStand();
            }
            //设置业务规则
            pageRules();
            return;
        }
        switch (propName) {
            case "startdate":
            case "enddate":
                // Dates come from the trip row, so nothing is recalculated until both dates are
                // filled. Clearing one date leaves the existing values untouched.
                Date startDate = (Date)getModel().getValue("startdate", rowIndex);
                Date endDate = (Date)getModel().getValue("enddate",rowIndex);
                if(startDate != null && endDate != null) {
                    tripDateChange(getView(), rowIndex);
                    // The day recalculation and the neighbour fix use the trip entry's current row
                    // index, not rowIndex from the change set.
                    int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
                    calStdDayAndHighDayByTrip(tripIndex);
                    fixContinuousTripDays(tripIndex);

                    // Balance distances for every detail row are recomputed only when the end date
                    // changes, control is on and billstatus is one of the four listed codes.
                    if("enddate".equals(propName) && getOpenTripStand() && ("A".equals(getModel().getValue("billstatus")) ||
                            "B".equals(getModel().getValue("billstatus")) || "C".equals(getModel().getValue("billstatus")) ||
                            "D".equals(getModel().getValue("billstatus")))) {
                        int detailEntryRowCount = getModel().getEntryRowCount("entryentity");
                        for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++){
                            calculateEntryBalaceDistance(this.getView(), detailIndex, tripIndex);
                        }
                    }
                }
                break;
            case "expenseitem":
                // When the TravelCurrencyControl setting is not "1", the standard currency follows
                // the expense item. When it is "1", the standard currency copies the entry
                // currency instead (see the entrycurrency case).
                if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                    setStdentryCurrency(getModel(), rowIndex, parentIndex);
                }
                //刷新座位等级
                TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(getModel(), oldValue, newValue,
                        parentIndex, rowIndex);
                calStdDayHighDay(rowIndex, parentIndex);
                break;
            case "to":
                tripToChange(getView(), (DynamicObject)newValue, rowIndex);
                if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                    // A destination edit concerns the whole trip row, so -1 is passed as the
                    // detail index and the changed trip row as the parent.
                    setStdentryCurrency(getModel(), -1, rowIndex);
                }
                break;
            case "tripentryarea":
                calHighDay(-1, rowIndex);
                break;
            case "stdentrycurrency":
                // The standard exchange rate is derived from the old and new currency first. The
                // original standard rate is then computed from the current row values.
                calStdexchangerate(getModel(), oldValue, newValue, rowIndex, parentIndex);
                calOriStdexchangerate(getModel(), rowIndex, parentIndex);
                break;
            case "entrycurrency":
                if ("1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                    Object value = getModel().getValue("entrycurrency", rowIndex, parentIndex);
                    if (value != null) {
                        // A null entry currency leaves the standard currency as it was. The
                        // original standard rate is recomputed in either branch.
                        getModel().setValue("stdentrycurrency", value, rowIndex, parentIndex);
                    }
                }
                calOriStdexchangerate(getModel(), rowIndex, parentIndex);
                break;
            case "controlamt":
            case "stdexchangerate":
                calCurControlAmt(getModel(), rowIndex, parentIndex);
                break;
            case "orientryappamount":
            case "oristdexchangerate":
                calEntryAppAmountStd(getModel(), rowIndex, parentIndex);
                break;
            case "caldaycount":
                BigDecimal calDayCount =  getStdDay(rowIndex, parentIndex);
                // Example: standard days 3 and the user enters 5. If the company parameter does
                // not allow calendar days to change, the old value is written back and the break
                // skips the high-season sync.
                if (((BigDecimal) newValue).compareTo(calDayCount) > 0 ){//如果日历天数大于标准天数
                    //费用标准日历天数可修改 是否启用 true:启用，false:不启用
                    boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(ErCommonUtils.getPk(getModel().getValue("company")));
                    if (!caldaycountchange){
                        getModel().setValue("caldaycount", oldValue, rowIndex, parentIndex); //设置日历天数为一开始的值
                        break;
                    }
                }
                //日历天数小于旺季天数时，同步修改旺季天数
                BigDecimal highDay = (BigDecimal)getModel().getValue("highseasondaycount", rowIndex, parentIndex);
                // Keeps high-season days within calendar days. Example: high season 3 and calendar
                // days lowered to 2 sets high season to 2.
                if (newValue != null && ((BigDecimal) newValue).compareTo(highDay) < 0){
                    getModel().setValue("highseasondaycount", newValue, rowIndex, parentIndex);
                }

                break;
            case "highseasondaycount":
                BigDecimal calDay =  (BigDecimal)getModel().getValue("caldaycount", rowIndex, parentIndex);
                // Example: calendar days 4 and high season entered as 5. The old high-season value
                // is written back and a tip is shown.
                if (((BigDecimal) newValue).compareTo(calDay) > 0 ) {//如果旺季天数大于日历天数
                    getModel().setValue("highseasondaycount", oldValue, rowIndex, parentIndex); //设置旺季天数为一开始的值
                    this.getView().showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0", "fi-er-business"));
                }
                break;
            case "isover":
                // Setting isover to "0" empties the over-standard description.
                if("0".equals(newValue)){
                    getModel().setValue("overdesc", "", rowIndex, parentIndex);
                }
                break;
            default:
                break;
        }

        // After the field-specific work, and only with control on, a change that is not a
        // dimension field refreshes the balance display when it touches a formula field.
        if(getOpenTripStand() && !dimensionsChanged(e)) {
            if (formulaFieldsChanged(e)) {
                // 重新计算差额信息
                showBalaceDistance(getView());
            } else if (controlAmtChanged(e)) {

            }
        }
    }

    /**
     * 修正连续行程日历天数
     * @param tripIndex -1 表示填充所有行程分录，非-1表示填充指定行程分录
     */
    private void fixContinuousTripDays(int tripIndex) {
        // Works only when the company's trip-date-control parameter is on and there are at least
        // two trip rows. For a single index, only the previous and next rows are recalculated,
        // because the caller has already recalculated the edited row. Example with three rows:
        // index 0 touches row 1 only, index 2 touches row 1 only.
        boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(getModel().getValue("company")));
        if (openTripDateControl) {
            int entryRowCount = getModel().getEntryRowCount("tripentry");
            if(entryRowCount > 1) {
                if(tripIndex == -1) {
                    for(int i = 0; i < entryRowCount; i++) {
                        calStdDayAndHighDayByTrip(i);
                    }
                }else {
                    if(tripIndex > 0) {
                        calStdDayAndHighDayByTrip(tripIndex - 1);
                    }
                    if(tripIndex + 1 < entryRowCount) {
                        calStdDayAndHighDayByTrip(tripIndex + 1);
                    }
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Defaults are filled before the balance refresh, so the refresh already sees the new
        // rows' currency and day counts.
        setDetailEntryDefaultVal(e);
        if("entryentity".equals(e.getEntryProp().getName()) || "tripentry".equals(e.getEntryProp().getName())){
            this.showBalaceDistance(this.getView());
        }
    }

    protected void setDetailEntryDefaultVal(AfterAddRowEventArgs e){
        if("entryentity".equals(e.getEntryProp().getName())){

            for(RowDataEntity row:e.getRowDataEntities()){
                // The standard currency is filled only when control is on and the row has none, so
                // a row that arrives with a currency keeps it. Day counts are recalculated
                // whatever the control flag.
                if (this.getOpenTripStand() && getModel().getValue("stdentrycurrency", row.getRowIndex(), row.getParentRowIndex())==null) {
                    setStdentryCurrency(getModel(), row.getRowIndex(), row.getParentRowIndex());
                }

                calStdDayHighDay(row.getRowIndex(),row.getParentRowIndex());
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if("entryentity".equals(entryName) || "tripentry".equals(entryName)){
            this.showBalaceDistance(this.getView());
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        commonClientCallBack(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        //提交
        if(StringUtils.equals(operateKey, "submit")) {
            // The tripstdsummarycheck parameter must be "yes" or "onlytrip". Any other value,
            // including null, lets the submit go ahead unchecked.
            Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")),"tripstdsummarycheck");
            if(!"yes".equals(value) && !"onlytrip".equals(value)) {
                return;
            }
            //仅超标说明控制模式下进行汇总校验
            ControlMethodEnum controlMethod = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(getModel().getValue("company")));
            // The summary check runs only at the DESC_CONTROL level. Other levels return without
            // checking.
            if(controlMethod == ControlMethodEnum.DESC_CONTROL) {
                DynamicObjectCollection tripEntries = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                for(int tripIndex = 0; tripIndex < tripEntries.size(); tripIndex++) {
                    // A new checker is created for each trip row, so sums never combine detail
                    // rows from different trips.
                    SumCheckValidateMonster sumCheckValidateMonster = new SumCheckValidateMonster(tripEntries.get(tripIndex));
                    DynamicObjectCollection detailEntries = tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity");
                    for(int detailIndex = 0; detailIndex < detailEntries.size(); detailIndex++) {
                        DynamicObject detailEntry = detailEntries.get(detailIndex);
                        logger.info("detailIndex:{},desc:{}", detailIndex, detailEntry.get("overdesc"));

                        DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
                        // Detail rows without an expense item add nothing to the sum. A row with
                        // two travelers is appended twice, once for each name, with the same
                        // detail index.
                        if(tripExpenseItem != null) {
                            List<String> travels = getTravels(new DetailEntryDynamicObjectWrapper(detailEntry));
                            for(String username : travels) {
                                DimensionMonster dimensionMonster = new DimensionMonster(detailEntry);

                                sumCheckValidateMonster.append(username, dimensionMonster.getKey(), detailIndex);
                            }
                        }

                    }

                    // Runs only after every detail row of this trip has been appended.
                    sumCheckValidateMonster.checkSum();

                    if(sumCheckValidateMonster.getOverStdIndexs().size() > 0) {
                        for(int i=0; i< sumCheckValidateMonster.getOverStdIndexs().size(); i++) {
                            // 设置单据超标字段为是
                            getModel().setValue("isover", "1", sumCheckValidateMonster.getOverStdIndexs().get(i), tripIndex);
                        }

                        if(sumCheckValidateMonster.getErrorMsg() != null && sumCheckValidateMonster.getErrorMsg().size() > 0) {
                            // 存在错误信息时取消提交并提示
                            args.setCancel(true);
                            this.getView().showErrorNotification(StringUtils.join(sumCheckValidateMonster.getErrorMsg(), System.lineSeparator()));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();

        //提交、反审核、撤销提交、审批提交
        if(StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey,"unaudit") ||
                StringUtils.equals(operateKey, "unsubmit") || StringUtils.equals(operateKey, "approvesubmit")) {
            // Balance distances are recalculated after submit, unaudit, unsubmit and
            // approvesubmit, so the display matches the bill's new state.
            this.calculateBalaceDistance(this.getView());
        }
    }

    private List<String> getTravels(DetailEntryDynamicObjectWrapper entry) {
        // Reads the detail row's trip2travelers collection and collects each linked record's name,
        // skipping links with no fbasedataid. Travelers with equal names end up under one key, and
        // an empty collection gives an empty list.
        DynamicObjectCollection trip2travelers = (DynamicObjectCollection)entry.getValueSafe("trip2travelers");
        List<String> travles = Lists.newArrayListWithExpectedSize(trip2travelers.size());
        for(DynamicObject travel : trip2travelers) {
            DynamicObject fbasedataid = travel.getDynamicObject("fbasedataid");
            if(fbasedataid != null) {
                travles.add(fbasedataid.getString("name"));
            }
        }
        return travles;
    }
}
