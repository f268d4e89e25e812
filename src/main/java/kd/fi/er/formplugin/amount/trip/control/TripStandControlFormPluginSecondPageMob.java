/*
 * Mobile second page of the trip-standard control form, where trip rows (tripentry) each own
 * detail card rows (entryentity). It recomputes standard days, high-season days, exchange rates,
 * control amounts and balance distance as fields change. It also shows or hides card fields based
 * on company parameters and the TravelCurrencyControl setting. The initialize and registerListener
 * hooks wire the grid-bind and F7 listeners. After that, afterBindData and entryGridBindData apply
 * the page rules, and propertyChanged and the row add/delete hooks keep the derived values
 * current. Several steps move the model's current tripentry row to reach that trip's detail rows,
 * and must restore it afterwards.
 */
package kd.fi.er.formplugin.amount.trip.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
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

public class TripStandControlFormPluginSecondPageMob extends AbstractTripStandControlFormPlugin implements EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(TripStandControlFormPlugin.class);

    /**
     * Callback id of the close confirmation; confirmCallBack closes the view only when a closed
     * message box reports this id.
     */
    private static final String CLOSECONFIRM = "close";

    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the grid's bind listener is what makes entryGridBindData run;
        // if the page has no entryentity control, no listener is added.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The seat-grade F7 listener is built with the detail entry name and its expense item
        // field, so the seat grades offered can follow the row's expense item.
        BasedataEdit mulSeatGrade = (BasedataEdit) this.getView().getControl("mulseatgrade");
        if (mulSeatGrade != null) {
            mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity", "expenseitem"));
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        logger.info("走了entryGridBindData");
        EntryGridBindDataListener.super.entryGridBindData(e);
        // Runs on every bind of the detail grid, so the balance distance and the currency column
        // visibility are redone whenever rows are rebound, not only on first load.
        showBalaceDistance(getView());
        //币别表头控制
        currencyControlPageRule();
    }

    /**
     * Leaves out the superclass call, so nothing runs on this page after new data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    private void checkDimensionFields() {
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // The return value of getDataChanged is not used.
        getModel().getDataChanged();
        super.afterBindData(e);
        // The bill-setting rules rename, lock and then hide fields; they run after
        // super.afterBindData so they act on the bound data.
        BillSettingRuleUtil.setFieldNameForMob(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), getView());
        // Visibility rules run before the header-change refresh, which is fired last.
        pageRules();
        new FireRefreshTripStandFormPluginContext(this.getView()).headerFieldChange();

    }

    private void pageRules() {
        // The over-standard check on detail rows is reached only when stdover is not true and the
        // bill status is A or D, because || and && short-circuit.
        if (Boolean.TRUE.equals(getModel().getValue("stdover"))
                || (("A".equals(getModel().getValue("billstatus")) || "D".equals(getModel().getValue("billstatus"))) && existOverStdEntry())) {
            overDescPageRule();
        } else {
            hiddenOverDesc();
        }
    }

    private void hiddenOverDesc() {
        Control entryEntity = this.getView().getControl("entryentity");
        if (entryEntity instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) entryEntity;
            // Row index -1 applies the visibility to every card row.
            cardEntry.setChildVisible(false, -1, "overdesc");
        }
    }

    /**
     * 判断标准明细中是否存在超标行
     */
    private boolean existOverStdEntry() {
        // The current trip row is saved first, because the loop moves it to reach each trip's
        // detail rows.
        int tripEntryRowCount = getModel().getEntryRowCount("tripentry");
        int currentTripIndex = getModel().getEntryCurrentRowIndex("tripentry");
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryRowCount; tripEntryIndex++) {
            // Moving the current trip row makes getEntryRowCount("entryentity") return that trip's
            // detail count; for example, trip 0 with 3 details and trip 1 with 2 gives inner loops
            // of 3 and then 2.
            getModel().setEntryCurrentRowIndex("tripentry", tripEntryIndex);
            int detailEntryRowCount = getModel().getEntryRowCount("entryentity");
            for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                if ("1".equals(getModel().getValue("isover", detailIndex, tripEntryIndex))) {
                    getModel().setEntryCurrentRowIndex("tripentry",currentTripIndex);
                    return true;
                }
            }
        }
        getModel().setEntryCurrentRowIndex("tripentry",currentTripIndex);
        return false;
    }


    private void overDescPageRule() {
        Control entryEntity = this.getView().getControl("entryentity");
        if (entryEntity instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) entryEntity;
            Object company = getModel().getValue("company");
            // The over-description field is shown when either the trip standard or the vehicle
            // standard control level for the company is description control; any other level hides
            // it.
            if (ControlMethodEnum.DESC_CONTROL == SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(company))
                    || ControlMethodEnum.DESC_CONTROL == SystemParamterUtil.getVehicleStdControlLevel(ErCommonUtils.getPk(company))) {
                cardEntry.setChildVisible(true, -1, "overdesc");
            } else {
                cardEntry.setChildVisible(false, -1, "overdesc");
            }
        }
    }


    private void currencyControlPageRule() {
        Control entryEntity = this.getView().getControl("entryentity");
        if (entryEntity instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) entryEntity;
            // This method only ever hides fields; with the trip standard on, "2" hides the control
            // and standard amounts, "3" hides the currency control amount, and any other value
            // also hides the standard currency.
            if (getOpenTripStand()) {
                Object travelCurrencyControl = ErStdConfig.get("TravelCurrencyControl");
                if ("2".equals(travelCurrencyControl)) {
                    cardEntry.setChildVisible(false, -1, "controlamt", "entryappamountstd");
                } else if ("3".equals(travelCurrencyControl)) {
                    cardEntry.setChildVisible(false, -1, "curcontrolamt");
                } else {
                    cardEntry.setChildVisible(false, -1, "curcontrolamt", "entryappamountstd", "stdentrycurrency");
                }
            } else {
                // With the trip standard off, all four standard-currency and control-amount fields
                // are hidden.
                cardEntry.setChildVisible(false, -1, "stdentrycurrency", "controlamt", "curcontrolamt", "entryappamountstd");
            }

        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is handled. For detail fields, rowIndex is the
        // detail row and parentIndex the trip row; for trip fields, rowIndex is the trip row.
        ChangeData changeData = e.getChangeSet()[0];
        int parentIndex = e.getChangeSet()[0].getParentRowIndex(); //父级主标
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // 公用，不管是开启还是未开启都要使用的部分
        switch (propName) {
            case "startdate":
            case "enddate":
                Date startDate = (Date)getModel().getValue("startdate", rowIndex);
                Date endDate = (Date)getModel().getValue("enddate", rowIndex);
                // Nothing is recalculated until both dates of the trip row are set.
                if(startDate != null && endDate != null) {
                    tripDateChange(getView(), rowIndex);
                    int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
                    calStdDayAndHighDayByTrip(tripIndex);
                    // Recomputes the neighbouring trips after the edited trip itself was
                    // recomputed on the line above.
                    fixContinuousTripDays(tripIndex);
                    // Only an end-date change, with the trip standard on and a status of A to D,
                    // recalculates the balance distance of every detail row of the current trip.
                    if ("enddate".equals(propName) && getOpenTripStand() && ("A".equals(getModel().getValue("billstatus")) || "B".equals(getModel().getValue("billstatus")) || "C".equals(getModel().getValue("billstatus")) || "D".equals(getModel().getValue("billstatus")))) {
                        int detailEntryRowCount = getModel().getEntryRowCount("entryentity");
                        for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                            calculateEntryBalaceDistance(getView(), detailIndex, tripIndex);
                        }

                    }
                }
                break;
            case "expenseitem":
                // Under setting "1" the standard currency follows the entry currency (see the
                // entrycurrency case), so it is not reset from the expense item.
                if(!"1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
                    setStdentryCurrency(getModel(), rowIndex, parentIndex);
                }
                TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(getModel(), oldValue, newValue, parentIndex, rowIndex);
                calStdDayHighDay(rowIndex, parentIndex);
                break;
            case "to":
                // The changed row is a trip row here, so it is passed as the parent index with -1
                // as the detail row.
                tripToChange(getView(), (DynamicObject) newValue, rowIndex);
                if(!"1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
                    setStdentryCurrency(getModel(), -1, rowIndex);
                }
                break;
            case "tripentryarea":
                calHighDay(-1, rowIndex);
                break;
            case "stdentrycurrency":
                // The standard exchange rate is recalculated before the original-to-standard rate,
                // which is computed second.
                calStdexchangerate(getModel(), oldValue, newValue, rowIndex, parentIndex);
                calOriStdexchangerate(getModel(), rowIndex, parentIndex);
                break;
            case "entrycurrency":
                // Under setting "1" the standard currency copies a non-null entry currency before
                // the original rate is recalculated.
                if("1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                    Object value = getModel().getValue("entrycurrency", rowIndex, parentIndex);
                    if(value != null) {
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
            // 标准天数处理
            case "caldaycount":
                // 不允许标准天数大于计算天数
                BigDecimal calDayCount = getStdDay(rowIndex, parentIndex);
                // Example: a calculated standard of 5 days and a new value of 6 reverts to the old
                // value unless the company allows changing calculated days; that break also skips
                // the high-season check below.
                if (newValue != null && ((BigDecimal) newValue).compareTo(calDayCount) > 0) {
                    boolean caldaycountchange = SystemParamterUtil
                            .isCalDayCountChange(ErCommonUtils.getPk(getModel().getValue("company")));
                    if (!caldaycountchange) {
                        getModel().setValue("caldaycount", oldValue, rowIndex, parentIndex);
                        break;
                    }
                }
                // 旺季天数不超过标准天数
                BigDecimal highDay = (BigDecimal) getModel().getValue("highseasondaycount", rowIndex, parentIndex);
                // Lowering the standard days below the high-season days pulls the high-season days
                // down, e.g. standard set to 3 with high season 4 sets high season to 3.
                if (newValue != null && ((BigDecimal) newValue).compareTo(highDay) < 0) {
                    getModel().setValue("highseasondaycount", newValue, rowIndex, parentIndex);
                }
                break;
            // 旺季天数控制
            case "highseasondaycount":
                BigDecimal calDay = (BigDecimal) getModel().getValue("caldaycount", rowIndex, parentIndex);
                // High-season days above the standard days are reverted to the old value and a tip
                // is shown.
                if (((BigDecimal) newValue).compareTo(calDay) > 0) {
                    getModel().setValue("highseasondaycount", oldValue, rowIndex, parentIndex);
                    getView().showTipNotification(
                            ResManager.loadKDString("旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0",
                                    "fi-er-business", new Object[0]));
                }
                break;
            // 超标处理
            case "isover":
                // Clearing the over flag ("0") blanks the over description; any other value
                // re-applies the visibility rule.
                if ("0".equals(newValue)) {
                    getModel().setValue("overdesc", "", rowIndex, parentIndex);
                } else {
                    overDescPageRule();
                }
                break;
            default:
                break;
        }


        // When the trip standard is on and no dimension changed, a change to a formula field
        // refreshes the balance distance.
        if (getOpenTripStand() && !dimensionsChanged(e)) {
            if (formulaFieldsChanged(e)) {
                showBalaceDistance(getView());
            }else if(controlAmtChanged(e)) {
            }
        }
    }

    private void fixContinuousTripDays(int tripIndex) {
        boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(getModel().getValue("company")));
        if(openTripDateControl){
            int entryRowCount = getModel().getEntryRowCount("tripentry");
            // With the company's trip date control on and more than one trip, -1 recomputes every
            // trip, and any other index recomputes only its neighbours; e.g. index 2 of 4 rows
            // recomputes rows 1 and 3.
            if(entryRowCount > 1){
                if(tripIndex == -1){
                    for (int i = 0; i < entryRowCount; i++) {
                        calStdDayAndHighDayByTrip(i);
                    }
                }else{
                    if(tripIndex > 0){
                        calStdDayAndHighDayByTrip(tripIndex - 1);
                    }
                    if(tripIndex + 1 < entryRowCount){
                        calStdDayAndHighDayByTrip(tripIndex + 1);
                    }
                }

            }
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Defaults are set before the balance distance is refreshed, so the refresh sees the new
        // row values.
        setDetailEntryDefaultVal(e);
        if ("entryentity".equals(e.getEntryProp().getName())|| "tripentry".equals(e.getEntryProp().getName())) {
            showBalaceDistance(getView());
        }
    }

    protected void setDetailEntryDefaultVal(AfterAddRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                // The standard currency is filled only when it is empty, so a row added with a
                // currency keeps it.
                if (getOpenTripStand()
                        && getModel().getValue("stdentrycurrency", row.getRowIndex(), row.getParentRowIndex()) == null) {
                    setStdentryCurrency(getModel(), row.getRowIndex(), row.getParentRowIndex());
                }
                // Standard and high-season days are computed for every added detail row, whether
                // the trip standard is on or off.
                calStdDayHighDay(row.getRowIndex(), row.getParentRowIndex());
            }
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName) || "tripentry".equals(entryName)) {
            // Deleting a trip or detail row changes the totals, so the balance distance is
            // recomputed.
            showBalaceDistance(getView());
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The shared callback handling runs after the superclass handling.
        commonClientCallBack(e);
    }

}
