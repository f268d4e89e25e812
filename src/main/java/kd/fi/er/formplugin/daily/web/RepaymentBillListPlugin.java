/*
 * Runs the repayment bill list. The "create" item opens a modal picker of source bills to push
 * into new repayment bills. "bar_selrec" links one selected repayment bill to receipt bills, after
 * checks on row count, permission, existing push links and status. Each modal reports back to
 * closedCallBack under its form id. The link result is diffed against the bill's recentry rows,
 * and totals and status are updated before the bill is saved and tracking links are adjusted. The
 * picker result is pushed once per source entity. afterBindData hides the link button by
 * configuration, and hides the filter area and toolbar when the list is opened from a report.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.RepaymentAssociateUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class RepaymentBillListPlugin extends AbstractListPlugin{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only items on toolbarap reach itemClick.
		this.addItemClickListeners(new String[]{"toolbarap"});
	}

	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if("create".equals(evt.getItemKey()))
		{
			// The picker's result comes back to closedCallBack under the action id
			// er_botp_repaybilllist.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("er_botp_repaybilllist");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_botp_repaybilllist"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			
		}else if("bar_selrec".equals(evt.getItemKey()))
		{
		
			ListView list = (ListView) this.getView();
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			if(selectedRows.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RepaymentBillListPlugin_0", "fi-er-formplugin", new Object[0]));
				return;
			}
			// Selected rows are reduced to distinct primary keys. Several rows of one bill
			// therefore count as one bill, while rows from two bills stop the action.
			Set<Object> selectrowMap = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
			
			if(selectrowMap.size() > 1  ) {
				getView().showTipNotification(ResManager.loadKDString("不支持批量关联收款单。", "RepaymentBillListPlugin_1", "fi-er-formplugin", new Object[0]));
				
				return;
			}
			
			if(!RepaymentAssociateUtil.hasPermissionForAssoiate(getView())) {
				getView().showTipNotification(ResManager.loadKDString("您没有关联收款的权限，请联络管理员。", "RepaymentBillListPlugin_2", "fi-er-formplugin", new Object[0]));
				return;
			}
			
			QFilter qFilter = new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue());
			// Only buildrelationway and billstatus are read, which is all the relation and status
			// checks below use.
			DynamicObject repaymentBill = QueryServiceHelper.queryOne("er_repaymentbill","buildrelationway, billstatus", new QFilter[] {qFilter});
			
			boolean hasBOTPRelation = RepaymentAssociateUtil.hasBOTPRelation(repaymentBill);
			if(hasBOTPRelation) {
				getView().showTipNotification(ResManager.loadKDString("单据已下推收款单，无法关联收款。", "RepaymentBillListPlugin_3", "fi-er-formplugin", new Object[0]));
				return;
			}
			
			// A receipt bill (cas_recbill) already tracked as a source of this bill means the link
			// was made from the bill form, so the list action is refused.
			Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills("er_repaymentbill",new Long[] {(Long)selectedRows.get(0).getPrimaryKeyValue()}); 
			if(sourceBillIds != null && sourceBillIds.get("cas_recbill") != null && sourceBillIds.get("cas_recbill").size() > 0) {
				getView().showTipNotification(ResManager.loadKDString("已通过表单内关联收款分录的增行操作关联收款， 不允许从列表发起关联。", "EXP-P-240067", "fi-er-formplugin", new Object[0]));
				return;
			}
			
			// A bill in status D stops here silently, without opening the link form.
			if(!"A".equals(repaymentBill.get("billstatus")) && "D".equals(repaymentBill.getString("billstatus"))) {
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("er_botp_repay_rec");  
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_botp_repay_rec"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The result returns under er_botp_repay_rec, and closedCallBack then reloads the
			// selected bill by this same key.
			formShowParameter.setCustomParam("repaymentbillId", selectedRows.get(0).getPrimaryKeyValue());
			formShowParameter.setCustomParam("selType", "list");
			
			getView().showForm(formShowParameter);
			
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if(actionId.equals("er_botp_repay_rec")){
			List<Object> returnData = (List<Object>) closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			ListView list = (ListView) this.getView();
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			
			
			// Reloads the first selected row, which the click handler required to be the only
			// selected bill.
			DynamicObject repaymentBill = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "er_repaymentbill");
			
			DynamicObjectCollection recCollection = repaymentBill.getDynamicObjectCollection("recentry");
			List<Long> oldEntry = recCollection.stream().map(v -> v.getLong("recbillid")).collect(Collectors.toList());
			List<Long> newEntry = returnData.stream().map(v -> ((DynamicObject)v).getLong("id")).collect(Collectors.toList());
			// Entries are compared by receipt bill id. With old [1, 2] and returned [2, 3], del is
			// [1] and add is [3].
			List<Long> del = oldEntry.stream().filter(v -> !newEntry.contains(v)).collect(Collectors.toList());
			List<Long> add = newEntry.stream().filter(v -> !oldEntry.contains(v)).collect(Collectors.toList());

			
			// The non-short-circuit | makes both helpers run, even when the first already reports
			// a change.
			boolean needUpdate = RepaymentAssociateUtil.delRecEntry(recCollection, del) | RepaymentAssociateUtil.fillRecEntry(recCollection, returnData, add);
			

			if(needUpdate) {
				// buildrelationway becomes "2" while any receipt row remains, and a single space
				// once none remain.
				if(recCollection.size() > 0) {
					repaymentBill.set("buildrelationway", "2");
				}else {
					repaymentBill.set("buildrelationway", " ");
				}
				
				recCollection = repaymentBill.getDynamicObjectCollection("recentry");
								
				// The total is summed from actrecamt of the current rows. The unreceived amount is
				// approveamount minus that total, floored at 0.
				BigDecimal receiveAmount = recCollection.stream().map(m -> m.getBigDecimal("actrecamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);	
				repaymentBill.set("totalactrecamt", receiveAmount);	
				
				BigDecimal totalnotactrecamt = repaymentBill.getBigDecimal("approveamount").subtract(receiveAmount);
				
				repaymentBill.set("totalnotactrecamt", totalnotactrecamt.compareTo(BigDecimal.ZERO) < 0? 0: totalnotactrecamt);
				
				// Status follows the received total. With approveamount 100, a total of 100 or
				// more turns E or F into G, and a total of 40 turns E or F into F. A total of 0
				// turns F or G back into E. Other statuses are kept.
				if(  (receiveAmount).compareTo(repaymentBill.getBigDecimal("approveamount")) >= 0 && Arrays.asList(new String[]{"E", "F"}).contains(repaymentBill.getString("billstatus"))) {
					repaymentBill.set("billstatus", ErBillStatusEnum.G.toString());
				}else	if(  (  (receiveAmount)).compareTo(BigDecimal.ZERO) > 0 && Arrays.asList(new String[]{"E", "F"}).contains(repaymentBill.getString("billstatus"))) {
					repaymentBill.set("billstatus", ErBillStatusEnum.F.toString());	
				}else if (  (receiveAmount).compareTo(BigDecimal.ZERO) == 0 && Arrays.asList(new String[]{"F", "G"}).contains(repaymentBill.getString("billstatus"))) {
					repaymentBill.set("billstatus", ErBillStatusEnum.E.toString());
				}
				

				// Saving and the list refresh happen only when the entry actually changed.
				SaveServiceHelper.save(new DynamicObject[] { repaymentBill });
				getView().invokeOperation("refresh");
			}
			
			// Tracking links are removed for dropped receipt ids and built from the current rows
			// when any were added.
			if(del.size() > 0) {
				RepaymentAssociateUtil.removeBOTPRelation((Long) repaymentBill.getPkValue(), del.toArray(new Long[0]));
			}
			if(add.size() > 0) {
				RepaymentAssociateUtil.buildBOTPRelation(recCollection);
			}
		}else if(StringUtils.equals("er_botp_repaybilllist", actionId)) {
			// Selected rows come back grouped by source entity number, and each group is pushed on
			// its own.
			Map<String, List<ListSelectedRow>> returnData = (Map<String, List<ListSelectedRow>>) closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			for(Map.Entry<String, List<ListSelectedRow>> entry: returnData.entrySet()) {
				doPush(entry.getKey(), entry.getValue());			
			}
		}
		
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		e.getParameter();

	}
	
	private void doPush(String source, List<ListSelectedRow> rows) {
		// An empty group pushes nothing.
		if (rows.size() == 0) {
            return;
        }
        
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(source);
        pushArgs.setTargetEntityNumber("er_repaymentbill");
        pushArgs.setSelectedRows(rows);

        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
       
        // A failed push, or one with no target pages, shows the push report. One page opens that
        // target bill, and several pages open the multi-bill view.
        if (!convertResult.isSuccess() || convertResult.getCachePageIds().size() == 0)
			Push.showReport(this.getView(), pushArgs, convertResult);
		else if (convertResult.getCachePageIds().size() == 1)
			Push.showTargetBill(this.getView(), pushArgs, convertResult, false);
		else
			Push.showMultiTargetBills(this.getView(), pushArgs, convertResult, false);
		
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		// When the configuration key repaymentbill_relate_casrecbill is true, the list-level link
		// button is hidden.
		if(ErStdConfig.getBoolean("repaymentbill_relate_casrecbill")) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"bar_selrec"});
		}	
		// When the custom parameter fromReport is true, the filter area and the toolbar are
		// hidden.
		Object fromReport = map.get("fromReport");
		if(map != null && null != fromReport && (boolean) fromReport){
			this.getView().setVisible(false, new String[] {"filtercontainerap"});
			this.getView().setVisible(false, new String[] {"toolbarap"});

		}
	}

}
