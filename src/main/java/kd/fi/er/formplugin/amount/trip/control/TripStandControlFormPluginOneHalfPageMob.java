/*
 * Handles a mobile sub-page of a travel bill that edits trip and detail rows using the same
 * inherited helpers as the first page. On bind it applies the mobile field-name, hidden and lock
 * rules, and it refreshes the standards when trip-standard control is on. Field edits follow the
 * first page's cascade, with two differences: a company change only reloads parameters and trip
 * areas, and currency or rate edits go to the detail exchange rate and reimbursement amount.
 * continuousTrip reads dates from the parent view's model, not this page's.
 */
package kd.fi.er.formplugin.amount.trip.control;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.amount.trip.control.template.RefreshTripStandFormPluginContext;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;

public class TripStandControlFormPluginOneHalfPageMob extends AbstractTripStandControlFormPlugin implements INewTripReimburseBillService {

	private static Log logger = LogFactory.getLog(TripStandControlFormPluginOneHalfPageMob.class);
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		BillSettingRuleUtil.setFieldNameForMob(this.getBillSettingRuleInfo(), this.getView());
		BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());
		BillSettingRuleUtil.setFieldLock(this.getBillSettingRuleInfo(), this.getView());

		if(this.getOpenTripStand()) {
			// The refresh runs after the field rules are applied and only when trip-standard
			// control is on.
			new RefreshTripStandFormPluginContext(this.getView()).headerFieldChange();
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];

		int rowIndex = e.getChangeSet()[0].getRowIndex();
		int parentIndex = e.getChangeSet()[0].getParentRowIndex();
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
			// Unlike the first page, a company change here neither refreshes nor clears the
			// standards. The return also skips the balance refresh below.
			return;
		}

		switch (propName) {
			case "startdate":
			case "enddate":
				Date startDate = (Date)getModel().getValue("startdate", rowIndex);
				Date endDate = (Date)getModel().getValue("enddate",rowIndex);
				if(startDate != null && endDate != null) {
					tripDateChange(getView(), rowIndex);
					int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
					calStdDayAndHighDayByTrip(tripIndex);
					fixContinuousTripDays(tripIndex);

					// Balance distances for every detail row are recomputed only when the end date
					// changes, control is on and billstatus is one of the four listed codes.
					if ("enddate".equals(propName) && getOpenTripStand() && ("A".equals(getModel().getValue("billstatus")) ||
							"B".equals(getModel().getValue("billstatus")) || "C".equals(getModel().getValue("billstatus")) ||
							"D".equals(getModel().getValue("billstatus")))){
						int detailEntryRowCount = getModel().getEntryRowCount("entryentity");
						for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++){
							calculateEntryBalaceDistance(this.getView(), detailIndex, tripIndex);
						}
					}
				}
				break;
			case "to": //目的地
				tripToChange(getView(), (DynamicObject)newValue, rowIndex);
				if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
					setStdentryCurrency(getModel(), -1, rowIndex);
				}
				break;
			case "tripentryarea": //差旅区域
				calHighDay(-1,rowIndex);
				break;
			case "expenseitem": //费用类型
				if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
					setStdentryCurrency(getModel(), rowIndex, parentIndex);
				}
				//刷新座位等级
				TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(getModel(), oldValue, newValue,
						parentIndex, rowIndex);
				calStdDayHighDay(rowIndex, parentIndex);
				break;
			case "entrycurrency": //币种
				// The detail exchange rate is set from the changed currency using the full change
				// data. This happens regardless of the TravelCurrencyControl setting.
				this.setDetailExchangeRateByCurrency(this.getView(), propName, changeData);
				break;
			case "exchangerate": //汇率
				// An exchange-rate edit recomputes the reimbursement amount of the same detail
				// row.
				this.calcuReimburseAmount(this.getView(), rowIndex, parentIndex);
				break;
			default:
				break;
		}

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
		// Runs only with trip date control on and at least two trip rows. A single index
		// recalculates just the previous and next rows, because the caller has already handled the
		// edited one.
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
		setDetailEntryDefaultVal(e);
		if("entryentity".equals(e.getEntryProp().getName()) || "tripentry".equals(e.getEntryProp().getName())){
			this.showBalaceDistance(this.getView());
		}
	}

	protected void setDetailEntryDefaultVal(AfterAddRowEventArgs e){
		if("entryentity".equals(e.getEntryProp().getName())){

			for(RowDataEntity row:e.getRowDataEntities()){
				// The standard currency is filled only when control is on and the row has none.
				// Day counts are recalculated for every added detail row.
				if (getOpenTripStand() && getModel().getValue("stdentrycurrency", row.getRowIndex(), row.getParentRowIndex())==null) {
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

	/**
	 * 连续行程返回true
	 */
	@Override
	boolean continuousTrip(int tripIndex) {
		// The argument is overwritten with the index from InterTripUtils.getTrueTripIndex, so the
		// trip's position comes from the view, not the caller. Dates are then read from the parent
		// model.
		tripIndex = InterTripUtils.getTrueTripIndex(getView());
		IDataModel dataModel = this.getView().getParentViewNoPlugin().getModel();
		// The first trip has no previous trip, so it is never continuous.
		if (tripIndex == 0) {
			return false;
		}

		boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(dataModel.getValue("company")));
		if (openTripDateControl) {
			// Dates are compared as yyyy-MM-dd text, so the time of day is ignored. A previous
			// trip ending on the day the current one starts counts as continuous. A missing date,
			// or trip date control being off, returns false.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date preTripEndDay = (Date)dataModel.getValue("enddate", tripIndex - 1);
			Date curTripStartDay = (Date)dataModel.getValue("startdate", tripIndex);
			if (preTripEndDay == null || curTripStartDay == null || !simpleDateFormat.format(preTripEndDay).equals(simpleDateFormat.format(curTripStartDay))) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
