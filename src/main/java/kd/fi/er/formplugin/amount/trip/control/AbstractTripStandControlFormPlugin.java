/*
 * Base form logic for trip-reimbursement bills that keeps trip-standard data in step with edits.
 * Property-change handlers sort each edited field into one of three groups: dimension fields start
 * a standard refresh, formula fields recalculate control amounts, and control-amount fields
 * recheck over-standard status. Each group is then routed to a detail row, a trip row or the
 * header, in that order of checks. Separately, standard days and peak-season days are computed for
 * detail rows and written back into the model. The trip-standard switch and the bill setting rule
 * are read once per plugin instance and cached until setOpenTripStandNull clears them.
 */
package kd.fi.er.formplugin.amount.trip.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EmbedSubEntryType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.tripstd.v2.TripControlAmtFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.WorkCalendarHolidayUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.fi.er.formplugin.amount.trip.control.template.AbstractTripBillStructTemplateContext;
import kd.fi.er.formplugin.amount.trip.control.template.CalcControlAmountFormPluginContext;
import kd.fi.er.formplugin.amount.trip.control.template.CalcTripOverStdFormPluginContext;
import kd.fi.er.formplugin.amount.trip.control.template.FireRefreshTripStandFormPluginContext;
import kd.fi.er.formplugin.amount.trip.control.template.RefreshTripStandFormPluginContext;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripStdDaysFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class AbstractTripStandControlFormPlugin extends AbstractBillPlugIn implements INewTripReimburseBillStdandService {
    private  static Log logger= LogFactory.getLog(AbstractTripStandControlFormPlugin.class);
    /**
     * Cached trip-standard switch; null means it has not been read yet for the current company.
     */
    private Boolean openTripStand;
    /**
     * Cached bill setting rule. It is paired with hasInit so that a lookup returning null is not
     * repeated on every call.
     */
    protected BillSettingRuleInfo ruleInfo = null;
    private boolean hasInit = false;

    /**
     * The rule lookup runs at most once until setOpenTripStandNull resets both fields; a null
     * result is cached as well, because hasInit becomes true either way.
     */
    protected BillSettingRuleInfo getBillSettingRuleInfo() {
        if (ruleInfo == null && !hasInit) {
            ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(this.getModel());
            hasInit = true;
        }
        return ruleInfo;
    }

    /**
     * 新建时默认业务事项
     */
    protected void commonAfterCreateNewData() {
        // The caller may pass a business-item number through the form's custom parameter
        // "bizitem"; when it is absent, "DomesticTravel" is queried instead.
        String bizitemNum = (String) this.getView().getFormShowParameter().getCustomParam("bizitem");
        bizitemNum = bizitemNum == null ? "DomesticTravel" : bizitemNum;
        getModel().setValue("bizitem", FeeStandardHelper.queryBizItem(bizitemNum));
    }

    /**
     * With no company the switch is stored and returned as false. With a company, the system
     * parameter is read only while the cache is null, so any cached value, including a false
     * stored earlier, is reused until setOpenTripStandNull clears it.
     */
    protected boolean getOpenTripStand() {
        Object company = getModel().getValue("company");
        if (company != null) {
            if (openTripStand == null) {
                openTripStand = SystemParamterUtil.isEnableTripStandard(ErCommonUtils.getPk(company));
            }
        }else {
            return openTripStand = false;
        }
        return openTripStand;
    }

    /**
     * 绑定时
     */
    protected void commonAfterBindData() {
        // The dirty flag is captured first and restored at the end, so the system-parameter setup,
        // the isopentripstd value and any refresh done while binding do not by themselves mark the
        // bill as modified.
        boolean dataChange = getModel().getDataChanged();
        //个性化系统参数自动设置
        setStdControlSystemParam(getModel());
        //差旅标准是否开启
        getModel().setValue("isopentripstd", getOpenTripStand());
        // A full header-level refresh runs when the bill was produced by a push and the standard
        // is enabled. It also runs when the bill came from AI reimbursement; that case does not
        // check the switch.
        if(getOpenTripStand() && getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            new RefreshTripStandFormPluginContext(getView()).headerFieldChange();
        }else if(ErGenerateBillByAiUtil.fromAiReimburse(getView())){
            new RefreshTripStandFormPluginContext(getView()).headerFieldChange();
        }
        getModel().setDataChanged(dataChange);
    }

    protected void commonClientCallBack(ClientCallBackEvent e) {
        // Callback names carry this prefix followed by a JSON object with keys "d" (detail row)
        // and "t" (trip row). For example, "Re:{\"d\":1,\"t\":0}" refreshes detail row 1 of trip
        // row 0.
        String REFRESHTRIPSTAND="Re:";
        if (e.getName().startsWith(REFRESHTRIPSTAND)) {
            //解析callback 数据
            String rowIndexStr = e.getName().replace(REFRESHTRIPSTAND,"");
            // -1 marks an index as absent. Parse errors are logged, and whatever could not be read
            // stays -1.
            int detailEntryIndex = -1;//明细分录索引
            int tripEntryIndex = -1;//差旅分录索引
            try {
                JSONObject jsonObject = JSON.parseObject(rowIndexStr);
                // A missing key makes the Integer unboxing throw inside the try. The error is
                // logged, and that index, plus "t" if it was "d", keeps -1.
                detailEntryIndex = jsonObject.getInteger("d");
                tripEntryIndex = jsonObject.getInteger("t");
            }catch (Exception ex){
                logger.error("rowIndexStr parseJson error"+rowIndexStr,ex);
            }

            RefreshTripStandFormPluginContext refreshTripStandFormPluginContext = new RefreshTripStandFormPluginContext(getView());
            // Dispatch by which indexes are present: neither means header, only "t" means the trip
            // row, anything else means the detail row. For example, d=2 with t=-1 reaches
            // detailEntryFieldChange(2, -1).
            if (detailEntryIndex == -1 && tripEntryIndex == -1) {
                refreshTripStandFormPluginContext.headerFieldChange();
            } else if (detailEntryIndex == -1 && tripEntryIndex != -1) {
                refreshTripStandFormPluginContext.tripEntryFieldChange(tripEntryIndex);
            } else {
                refreshTripStandFormPluginContext.detailEntryFieldChange(detailEntryIndex, tripEntryIndex);
            }
        }

    }

    /**
     * 影响 "维度字段"变更
     */
    protected boolean dimensionsChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set supplies the row and parent row. A detail field's
        // parent row is its trip row.
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
        // A fixed set of fields always counts as a dimension; any other field counts only if the
        // current business item lists it as a dimension.
        if ("expenseitem".equals(propName) || "entrycurrency".equals(propName)
                || "vehicles".equals(propName) || "tripentryarea".equals(propName)
                || "stdentrycurrency".equals(propName) || "startdate".equals(propName)
                || "bizitem".equals(propName)|| "trip2travelers".equals(propName)
                || matchDimensions(propName, rowIndex, parentRowIndex)) {
            FireRefreshTripStandFormPluginContext fireRefreshTripStandContext = new FireRefreshTripStandFormPluginContext(this.getView());
            //行          level 1 明细行/行程行/头表
            if (detailEntryProp(getModel(), propName)) {
                fireRefreshTripStandContext.detailEntryFieldChange(rowIndex, parentRowIndex);
            } else if (tripProp(getModel(), propName)) {
                fireRefreshTripStandContext.tripEntryFieldChange(rowIndex);
            } else if (FeeStandardHelper.headProp(getModel(), propName)) {
                fireRefreshTripStandContext.headerFieldChange();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for fields whose parent is the embedded sub-entry named "entryentity", the detail
     * rows nested inside each trip row. Unknown property names give false.
     */
    protected static boolean detailEntryProp(IDataModel model, String propName) {
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null && property.getParent() instanceof EmbedSubEntryType) {
            return "entryentity".equals(((EmbedSubEntryType) property.getParent()).getName());
        }
        return false;
    }

    /**
     * True only for fields whose direct parent entry is named "tripentry". A field under the
     * embedded "entryentity" has a parent with a different name, so it gives false here.
     */
    protected static boolean tripProp(IDataModel model, String propName) {
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null && property.getParent() instanceof EntryType) {
            return "tripentry".equals(((EntryType) property.getParent()).getName());
        }
        return false;
    }

    /**
     * 维度字段变更
     */
    protected boolean matchDimensions(String propName, int rowIndex, int parentRowIndex) {
        // The dimension set is rebuilt from the current business item on every call, so changing
        // "bizitem" changes which fields match. The row arguments do not affect the result.
        DynamicObject bizitem=(DynamicObject) this.getModel().getValue("bizitem");
        Set<String> dimensions = TripStandControlUtils.collectDimension(bizitem, null);
        return  dimensions.contains(propName);
    }

    /**
     * 计算字段变更
     */
    protected boolean formulaFieldsChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
        // "accstandjson" and every field used in the control-amount expression trigger a
        // control-amount recalculation at the level that owns the field.
        if ("accstandjson".equals(propName) || TripControlAmtFormula.getCalcExprField().contains(propName)) {
            CalcControlAmountFormPluginContext calcControlAmountFormPluginContext = new CalcControlAmountFormPluginContext(this.getView());
            //行          level 1 明细行/行程行/头表
            if (detailEntryProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.detailEntryFieldChange(rowIndex, parentRowIndex);
            } else if (tripProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.tripEntryFieldChange(rowIndex);
            } else if (FeeStandardHelper.headProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.headerFieldChange();
            }
            return true;
        }else if("vehstands".equals(propName)){
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof DynamicObjectCollection) {
                calcStdSeatGrade((DynamicObjectCollection)newValue, rowIndex, parentRowIndex);
            }
        }
        return false;
    }

    /**
     * 计算标准适用座位
     */
    protected void calcStdSeatGrade(DynamicObjectCollection vehicleStands, int rowIndex, int parentRowIndex){
        // A set collapses seat grades shared by several vehicle standards. For example, standards
        // with seats {A,B} and {B,C} give {A,B,C}.
        Set<Object> seatGradePks = Sets.newHashSetWithExpectedSize(8);
        // A null or empty collection leaves the set empty, so "stdseatgrade" is cleared on that
        // row.
        if(vehicleStands != null && vehicleStands.size() > 0){
            for(DynamicObject vehicleStandInfo : vehicleStands){
                // Each vehicle-standard row points through "fbasedataid" to a record whose "seats"
                // collection is itself multi-basedata; each seat's own "fbasedataid" supplies the
                // key collected.
                DynamicObjectCollection multiBaseDataCollection = vehicleStandInfo.getDynamicObject("fbasedataid").getDynamicObjectCollection(
                        "seats");

                multiBaseDataCollection.stream().forEach(v -> seatGradePks.add(v.getDynamicObject("fbasedataid").getPkValue()));
            }
        }

        getModel().setValue("stdseatgrade", seatGradePks.toArray(), rowIndex, parentRowIndex);
    }

    /**
     * 管控金额字段变更
     */
    protected boolean controlAmtChanged(PropertyChangedArgs e){
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
        // Over-standard checks are triggered by the over-standard expression fields and by either
        // seat-grade field, because a seat change can change whether a row exceeds the standard.
        if (TripOverStdFormula.getCalcExprField().contains(propName)||"stdseatgrade".equals(propName)||"mulseatgrade".equals(propName)) {
            CalcTripOverStdFormPluginContext calcControlAmountFormPluginContext = new CalcTripOverStdFormPluginContext(this.getView());
            //行          level 1 明细行/行程行/头表
            if (detailEntryProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.detailEntryFieldChange(rowIndex, parentRowIndex);
            } else if (tripProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.tripEntryFieldChange(rowIndex);
            } else if (FeeStandardHelper.headProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.headerFieldChange();
            }
            return  true;
        }
        return false;
    }

    /**
     * 填充标准天数，高峰天数
     */
    protected void calStdDayHighDay(int rowIndex, int tripIndex) {
        // Recalculates one detail row of the given trip row. Passing -1 as rowIndex processes
        // every detail row, as calStdDayAndHighDayByTrip does.
        calStdDayAndHighDay(rowIndex, tripIndex);
    }

    /**
     * 填充整个行程的标准天数，高峰天数
     */
    protected void calStdDayAndHighDayByTrip(int tripIndex){
        calStdDayAndHighDay(-1, tripIndex);
    }

    /**
     * 重置差旅标准开启状态及单据设置规则，以便重新获取
     */
    protected void setOpenTripStandNull(){
        // Clearing all three fields forces the next getOpenTripStand and getBillSettingRuleInfo
        // calls to read again. This is needed after the company or bill settings change.
        openTripStand = null;
        this.ruleInfo = null;
        hasInit = false;
    }

    /**
     * "清除-> 清空多版本标准信息"
     */
    protected void clearTripStand() {
        RefreshTripStandFormPluginContext refreshTripStandFormPluginContext = new RefreshTripStandFormPluginContext(this.getView());
        // An anonymous template whose per-row step only clears standard info. Starting it at
        // header level lets the template choose which detail and trip positions doExecute
        // receives.
        AbstractTripBillStructTemplateContext clearTemplateContext = new AbstractTripBillStructTemplateContext(this.getView()) {
            @Override
            protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
                refreshTripStandFormPluginContext.clearTripStandInfo(detailEntryIndex, tripEntryIndex);
            }
        };
        clearTemplateContext.headerFieldChange();
    }

    /**
     * Both dates must be present and tripIndex must be in range, otherwise nothing is written.
     * Every selected detail row starts from the trip row's "tripday" value, and adjustments are
     * applied to it in a fixed order: subsidy days, holiday deduction, daily-control override,
     * extension formula. The result goes to "caldaycount" before peak days are computed, because
     * the peak-day calculation reads it.
     */
    private void calStdDayAndHighDay(int rowIndex, int tripIndex) {
        Date startDate = (Date) getModel().getValue("startdate", tripIndex);
        Date endDate = (Date) getModel().getValue("enddate", tripIndex);

        if (startDate == null || endDate == null) {
            return;
        }

        DynamicObjectCollection tripentrys = getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size()) {
            return;
        }

        int entryRowCount = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity").size();

        Object stdDayCount = getModel().getValue("tripday", tripIndex);//标准天数
        for (int detailEntryIndex = 0; detailEntryIndex < entryRowCount; detailEntryIndex++) {
            Object entryStdDay = stdDayCount;
            // With rowIndex -1 every detail row is processed; otherwise only the row whose index
            // equals rowIndex.
            if ((detailEntryIndex < entryRowCount && rowIndex == -1) || (rowIndex != -1 && rowIndex == detailEntryIndex)) {
                DynamicObject tripExpenseitem = (DynamicObject) getModel().getValue("expenseitem", detailEntryIndex, tripIndex);
                if (tripExpenseitem != null) {
                    if (TripStandControlServiceFactory.subsidyAttibute.contains(tripExpenseitem.getString("attribute"))) {
                        // For a subsidy-type item, a trip row that continues straight from the
                        // previous one keeps "tripday". Otherwise subsidy days are recomputed from
                        // this trip's dates for the bill's company.
                        boolean isContinuous = continuousTrip(tripIndex);
                        if (!isContinuous) {
                            double stdDay = TripStandControlUtils.calculateSubsidyDays(startDate, endDate,
                                    ErCommonUtils.getPk(getModel().getValue("company")));
                            entryStdDay = stdDay;
                        }

                        // Under holiday strategy "2", holidays inside the subsidy window are
                        // deducted. For a continuous trip under subsidy control 1 or 2 the window
                        // starts one day later. Under normal control it ends one day early unless
                        // it starts and ends on the same formatted day.
                        if ("2".equals(ErStdConfig.get("subsidholidaystrategy"))) {
                            Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                            int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
                            Date subsidyStartDate = isContinuous && (subsidiesDayControl == 1 || subsidiesDayControl == 2) ?
                                    WorkCalendarHolidayUtils.plusDay(startDate, 1) : startDate;
                            Date subsidyEndDate = endDate;

                            if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue() &&
                                    !WorkCalendarHolidayUtils.formatDate(subsidyStartDate).equals(WorkCalendarHolidayUtils.formatDate(endDate))) {
                                subsidyEndDate = WorkCalendarHolidayUtils.plusDay(endDate, -1);
                            }

                            // The deduction applies only to a non-empty window. The result is
                            // floored at zero: 5 days minus 2 holidays gives 3, and 1 day minus 2
                            // holidays gives 0.
                            if (subsidyStartDate != null && !subsidyStartDate.after(subsidyEndDate)) {
                                double holiday = WorkCalendarHolidayUtils.countHoliday(companyId, subsidiesDayControl
                                        , subsidyStartDate, subsidyEndDate);
                                double result = Double.parseDouble(entryStdDay.toString()) - holiday;
                                entryStdDay =result < 0 ? 0 : result;
                            }
                        }
                    }

                    // When daily travel control is on, an item with control type "4" always gets
                    // exactly one standard day, overriding the subsidy and holiday figures.
                    if (ErStdConfig.isTravelDailyControlled() && "4".equals(tripExpenseitem.getString("ctrltype"))) {
                        entryStdDay = BigDecimal.ONE;
                    }

                    // If any extension is registered for this point, only the first one is used.
                    // It receives the detail row and the current day count as a double and returns
                    // the final value.
                    PluginProxy<ITripStdDaysFormula> pluginProxy = PluginProxy.create(ITripStdDaysFormula.class,"FI_ER_TRIPSTD_V2_STDDAYS_FORMULA");
                    if (pluginProxy.getPlugins().size() >0 && entryStdDay!=null){
                        ITripStdDaysFormula iTripStdDaysFormula = pluginProxy.getPlugins().get(0);
                        entryStdDay = iTripStdDaysFormula.calculateStdDays(new DetailEntryDynamicObjectWrapper(
                                getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripIndex)), Double.parseDouble(entryStdDay.toString()));
                    }

                    getModel().setValue("caldaycount", entryStdDay, detailEntryIndex, tripIndex);//设置标准天数

                    // Accommodation items also get peak-season days. This has to follow the write
                    // of "caldaycount", because getCalHighDay caps peak days by that value.
                    if (TripStandControlServiceFactory.accModitionAttibute.contains(tripExpenseitem.getString("attribute"))) {
                        //费用属于住宿类属性时，计算高峰天数
                        calHighDay(detailEntryIndex, tripIndex);
                    }

                }
            }
        }
    }

    /**
     * The first trip row is never continuous. A later row counts as continuous only when trip-date
     * control is enabled for the company and the previous row's end date falls on the same
     * calendar day as this row's start date. Formatting to yyyy-MM-dd ignores the time of day.
     */
    boolean continuousTrip(int tripIndex){
        if (tripIndex == 0){
            return false;
        }
        boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(getModel().getValue("company")));
        if (openTripDateControl){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date preTripEndDay = (Date) getModel().getValue("enddate", tripIndex -1);
            Date curTripStartDay = (Date) getModel().getValue("startdate", tripIndex);
            if (preTripEndDay!= null && curTripStartDay !=null){
                if(simpleDateFormat.format(preTripEndDay).equals(simpleDateFormat.format(curTripStartDay))){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Read-only counterpart that returns the day count without writing it. Missing dates or an
     * out-of-range trip give zero, and a null "tripday" counts as zero. Subsidy items use the
     * plain subsidy-day calculation, without the continuity check, holiday deduction, daily
     * override or extension formula.
     */
    protected BigDecimal getStdDay(int rowIndex, int tripIndex) {
        Date startDate = (Date) getModel().getValue("startdate", tripIndex);
        Date endDate = (Date) getModel().getValue("enddate", tripIndex);

        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }

        DynamicObjectCollection tripentrys = getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size()) {
            return BigDecimal.ZERO;
        }

        Integer stdDayCount = (Integer) getModel().getValue("tripday", tripIndex);//标准天数
        BigDecimal stdDays = new BigDecimal(stdDayCount==null?0:stdDayCount);

        DynamicObject tripExpenseitem = (DynamicObject) getModel().getValue("expenseitem", rowIndex, tripIndex);
        if (tripExpenseitem != null) {
            if (TripStandControlServiceFactory.subsidyAttibute.contains(tripExpenseitem.getString("attribute"))) {
                double stdDay = TripStandControlUtils.calculateSubsidyDays(startDate, endDate,
                        ErCommonUtils.getPk(getModel().getValue("company")));
                stdDays = BigDecimal.valueOf(stdDay);
            }
        }
        return stdDays;
    }

    /**
     * Writes "highseasondaycount" only when getCalHighDay returns a value. Rows where peak season
     * does not apply keep their existing value. rowIndex -1 selects all detail rows.
     */
    protected void calHighDay(int rowIndex, int tripIndex) {
        DynamicObjectCollection tripentrys = getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size()) {
            return;
        }

        int entryRowCount = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity").size();
        for (int detailEntryIndex = 0; detailEntryIndex < entryRowCount; detailEntryIndex++) {
            if ((detailEntryIndex < entryRowCount && rowIndex == -1) || (rowIndex != -1 && rowIndex == detailEntryIndex)) {
                DynamicObject tripExpenseitem = (DynamicObject) getModel().getValue("expenseitem", detailEntryIndex, tripIndex);
                if (tripExpenseitem != null && TripStandControlServiceFactory.accModitionAttibute.contains(tripExpenseitem.getString("attribute"))) {
                    //费用属于住宿类属性时，计算高峰天数
                    BigDecimal highDay = getCalHighDay(detailEntryIndex, tripIndex);
                    if (highDay != null) {
                        getModel().setValue("highseasondaycount", highDay, detailEntryIndex, tripIndex);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the trip or detail index is out of range, a date is missing, the item is
     * not accommodation, peak-season standards are off for the company, or the trip row has no
     * area. Otherwise the peak days of the area's date ranges are summed.
     */
    protected BigDecimal getCalHighDay(int rowIndex, int tripIndex ) {
        BigDecimal cal = null;
        Date startDate = (Date) getModel().getValue("startdate", tripIndex);
        Date endDate = (Date) getModel().getValue("enddate", tripIndex);
        DynamicObjectCollection tripentrys = getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size() || startDate == null || endDate == null) {
            return cal;
        }
        int entryRowCount = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity").size();
        if (rowIndex >= entryRowCount) {
            return cal;
        }
        DynamicObject tripExpenseitem = (DynamicObject) getModel().getValue("expenseitem", rowIndex, tripIndex);
        if (tripExpenseitem != null) {
            if (TripStandControlServiceFactory.accModitionAttibute.contains(tripExpenseitem.getString("attribute"))) {
                boolean enableHighSeasonTripStandard = SystemParamterUtil.isEnableHighSeasonTripStandard(ErCommonUtils.getPk(getModel().getValue("company")));//获取是否开启酒店差旅标准高峰
                if (enableHighSeasonTripStandard) {
                    Object tripentryarea = getModel().getValue("tripentryarea", tripIndex);
                    if (tripentryarea != null) {

                        // 查出高峰期数
                        DynamicObject tripAreaDy = BusinessDataServiceHelper.loadSingleFromCache("er_triparea",
                                "dateentry.startmonth,dateentry.startday,dateentry.endmonth,dateentry.endday,",
                                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(tripentryarea))});
                        DynamicObjectCollection dateEntry = tripAreaDy.getDynamicObjectCollection("dateentry");
                        int totalPeakseasonDays = 0;
                        for (int i = 0; i < dateEntry.size(); i++) {
                            DynamicObject record = dateEntry.get(i);
                            String startMonth = record.getString("startmonth");
                            String startDay = record.getString("startday");
                            String endMonth = record.getString("endmonth");
                            String endDay = record.getString("endday");
                            // Each range contributes its overlap with the trip's start and end
                            // dates, and the overlaps are added together into one total.
                            totalPeakseasonDays += TripStandControlUtils.calculatePeakSeasonDays(startDate, endDate, startMonth, startDay, endMonth, endDay);
                        }
                        BigDecimal stdDayCount = (BigDecimal) getModel().getValue("caldaycount", rowIndex, tripIndex);//标准天数
                        // The result is capped by the row's standard days. With "caldaycount" 3
                        // and a peak total of 5 the result is 3; with "caldaycount" null the peak
                        // total is returned unchanged.
                        if (stdDayCount != null && stdDayCount.compareTo(new BigDecimal(totalPeakseasonDays)) < 0) {
                            return stdDayCount;
                        } else {
                            return new BigDecimal(totalPeakseasonDays);
                        }
                    }
                }
            }
        }
        return cal;
    }

}
