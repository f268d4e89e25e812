/*
 * Mobile list plugin for expense bills that replaces the list data provider so that each page
 * fetch also collects workflow progress for bills in reviewable states, destination cities for
 * trip bills and, for er_tripreqbill, booking flags. packageData later reads these maps and flags
 * to fill the nextauditor, rfrom and booking columns, so it relies on getData having run first for
 * the same page. Clicking the push-to-reimburse button is cancelled when the selected project bill
 * spans several counterparties or cost companies. setFilter adds permission filters when the form
 * is opened with datapermission set to "true".
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.enums.BillAppEnum;

import org.apache.commons.lang3.StringUtils;

public class ErBillAddWorkflowInfoMobPlugin extends AbstractMobListPlugin implements ClickListener {
	private static Log log = LogFactory.getLog(ErBillAddWorkflowInfoMobPlugin.class);
	/**
	 * Maps a bill id string to its display text, either a status name or "participant | node".
	 * getNextAuditor rebuilds it and packageData reads it.
	 */
	private Map<String, String> auditorsNameMap = new HashMap<>();
	/**
	 * These flags belong to this plugin instance. getData refreshes
	 * them only when the list form is er_tripreqbill.
	 */
	private Boolean isnoApprova;
	private Boolean isEnableServer;
	/**
	 * Assigned in beforeCreateListDataProvider. packageData calls equals on it, so it must be set
	 * before any row is packaged.
	 */
	private String formId;
	private Boolean isloanbook;

	//收集单据与出差城市对应关系
	private Map<Object, String> billCityMap = new HashMap<>(16);
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
		BillList billList = (BillList)e.getSource();
		formId = billList.getBillFormId();
		e.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Loads the page as usual and fills the side maps. The rows themselves are
				// returned unchanged.
				DynamicObjectCollection billDatas = super.getData(start, limit);
				// 单据待审批节点
				List<String> filterPkIds = billDatas.stream()
					.filter(bill -> bill.containsProperty("billstatus")
									&& (!StringUtils.equalsAny(bill.get("billstatus").toString(), "A", "D", "H", "I")))
					.map(bill -> bill.get("id").toString()).collect(Collectors.toList());
				// filterPkIds keeps only rows that have a billstatus property whose value is not
				// A, D, H or I. When no row qualifies, auditorsNameMap keeps whatever it held
				// before.
				if (!filterPkIds.isEmpty()) {
					getNextAuditor(filterPkIds);
				}
				
				//收集单据与出差城市对应关系
				if(ErEntityTypeUtils.isTripReqBillInter(billList.getEntityId())
						|| ErEntityTypeUtils.isCardGridTripReimburseBill(billList.getEntityId())) {
					// Ids are converted to strings and back to Long for the query. The result
					// replaces the previous map. For any other entity the map is left as it was.
					ErBillAddWorkflowInfoMobPlugin.this.billCityMap = TripReqAndReimburseUtil.queryToCity(billList.getEntityId(),
						billDatas.stream().map(bill -> bill.get("id").toString()).collect(Collectors.toList())
							.stream().map(m-> Long.valueOf(m )).collect(Collectors.toList()));
				}
				
				if("er_tripreqbill".equals(formId)) {
					Long applierId = Long.valueOf(RequestContext.get().getUserId());
					// Whitelist check for the logged-in user with type "1". This one value applies
					// to the whole page.
					ErBillAddWorkflowInfoMobPlugin.this.isnoApprova= CommonServiceHelper.noApprovaWhiteList(applierId,"1");
					isEnableServer = getIsEnableServer();
					// The config defaults to 0, so isloanbook is true only when
					// travel_loan_support_booking is exactly 1.
					isloanbook = TripSyncConfigUtil.getIntValue("travel_loan_support_booking", 0) == 1;
				}
				
				return billDatas;
			}
		});
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (e.getSource() instanceof ColumnDesc) {
			ColumnDesc columnDesc = (ColumnDesc)e.getSource();
			String colKey = columnDesc.getKey();
			// The three booking columns are formatted only for the trip request list. The cached
			// flags are reused for every row.
			if(formId.equals("er_tripreqbill")){
				if(colKey.equalsIgnoreCase("isenableserver")){
					e.setFormatValue(isEnableServer);
				}else if(colKey.equalsIgnoreCase("isnoapprovebook")){
					DynamicObject rowData = e.getRowData();
					if(rowData != null){
						Object applier = rowData.get("applier");
						if(applier != null){
							// Unlike isnoApprova, this is worked out per row from the row's
							// applier, with one service call for each packaged cell.
							e.setFormatValue(CommonServiceHelper.noApprovaWhiteList(ErCommonUtils.getPk(applier),"1"));
						}
					}
				}else if(colKey.equalsIgnoreCase("isloanbook")){
					e.setFormatValue(isloanbook);
				}
			}
			if (colKey.equalsIgnoreCase("nextauditor")) {
				// With an empty map the cell keeps its default value. A bill that has no entry is
				// formatted as null.
				if (auditorsNameMap != null && auditorsNameMap.size() > 0) {
					String auditor = auditorsNameMap.get(e.getRowData().getPkValue().toString());
					e.setFormatValue(auditor);
				}
			}
			
			//处理rfrom(出差城市)字段显示
			if(colKey.equalsIgnoreCase("rfrom")) { 
				if (billCityMap != null && billCityMap.size() > 0) {
					// The key here is the raw pk object, not its string. A hit therefore needs the
					// pk type to match the key type returned by queryToCity.
					String auditor = billCityMap.get(e.getRowData().getPkValue());
					e.setFormatValue(auditor);
				}
			}
		}
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e){
		super.preOpenForm(e);
		if (e.getSource() instanceof FormShowParameter) {
			FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
			if (formShowParameter.getCustomParam("license") != null && !StringUtils.isBlank((String) formShowParameter.getCustomParam("license"))) {
				log.info("license {}", (String) formShowParameter.getCustomParam("license"));
				// A non-blank license custom parameter overrides the app id of the form being
				// opened. Otherwise only a log line is written.
				e.getFormShowParameter().setAppId((String) formShowParameter.getCustomParam("license"));
			} else {
				log.info("license is null or empty");
			}
		}
		
	}

	/**
	 * 获取单据当前审批节点以及审批节点参与人
	 */
	private Map<String, String> getNextAuditor(List<String> billIds) {
		long before = System.currentTimeMillis();
		// The map is sized to the bill count and replaced rather than cleared, so packageData sees
		// only this page's bills.
		auditorsNameMap = new HashMap<>(billIds.size());
		// Only bills that appear in the returned map get an entry. Others stay absent and show as
		// null in nextauditor.
		Map<String, List<BizProcessStatus>> auditorsStatusMap = WorkflowServiceHelper.getBizProcessStatus(billIds.toArray(new String[billIds.size()]));
		auditorsStatusMap.forEach((k, v) -> {
			StringBuilder auditInfo = new StringBuilder();
			// Only the first status of each bill is used, so each list must be non-empty.
			BizProcessStatus bizProcessStatus = v.get(0);
			String auditor = bizProcessStatus.getParticipantName();
			String nodeName = bizProcessStatus.getCurrentNodeName();
			String statusName = bizProcessStatus.getProcessStatusName();
			// With process status "2" only the status name is shown. Otherwise, participant X with
			// node Y gives "X | Y", either one alone gives just that value, and neither gives an
			// empty string.
			if (StringUtils.equals(bizProcessStatus.getProcessStatus(), "2")) {
				auditInfo.append(statusName);
			} else if (StringUtils.isNotBlank(auditor) && StringUtils.isNotBlank(nodeName)) {
				auditInfo.append(auditor).append(" | ").append(nodeName);
			} else if (StringUtils.isNotBlank(auditor)) {
				auditInfo.append(auditor);
			} else if (StringUtils.isNotBlank(nodeName)) {
				auditInfo.append(nodeName);
			}
			auditorsNameMap.put(k, auditInfo.toString());
		});
		return auditorsNameMap;
	}
	
	/**
     * 出差申请是否启用预订服务，结果缓存到应用缓存
     */
    private Boolean getIsEnableServer() {
        String enableKey="trip_flag_isEnableServer";
    	String isEnableServer=(String) ErCommonUtils.getKeyValueFromAppCache(enableKey, String.class);
        // Only a cached "1" or "true" skips the service. A cached "false" is re-queried each time,
        // and the cache is rewritten with Boolean.toString.
        if(isEnableServer!=null&&(isEnableServer.equals("1")||isEnableServer.equals("true"))) {
        	return true; 
        }
        else {
        	Boolean isEnable=TripCommonUtil.reqBookIsEnableServer(Boolean.FALSE);
        	 ErCommonUtils.putKeyValueToAppCache(enableKey,isEnable.toString());
        	 return isEnable;
        }
    }
    
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Without this registration beforeClick is never raised for the push-to-reimburse button.
        this.addClickListeners("btn_pushpulicreim");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key=control.getKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        // With no selection the click proceeds unchecked.
        if(listSelectedRowCollection.size()>0){
		    switch (key){
				case "btn_pushpulicreim":
					// Only the first selected row is checked. Its pk is cast to Long.
					Long billId = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    QFilter qFilter = new QFilter("id","=",billId);
                    // One row comes back per expense entry. Entries with unit 5 and unit 0 give
                    // the set {5, 0} of size 2, so a blank unit counts as a distinct value and
                    // blocks the push.
                    DynamicObjectCollection bill = QueryServiceHelper.query("er_applyprojectbill", "expenseentryentity.entrywlunit", new QFilter[]{qFilter});
                    if(bill != null && bill.size() > 0){
                        Set<Long> unitIdSet = bill.stream().map(v->{
                            if (v.getLong("expenseentryentity.entrywlunit") != 0) {
                                return v.getLong("expenseentryentity.entrywlunit");
                            } else return 0L;
                        }).collect(Collectors.toSet());
                        if(unitIdSet != null && unitIdSet.size() > 1){
                            this.getView().showErrorNotification(ResManager.loadKDString("移动端不支持立项多往来单位报销，请前往PC端进行操作。", "ERDailyloanMobileListPlugin_5",
                                    "fi-er-formplugin", new Object[0]));
                            // Cancelling stops the button's further handling, so no reimbursement
                            // is pushed.
                            evt.setCancel(true);
                            return;
                        }
                    }
                    // Same check as above, applied to the entry cost company.
                    bill = QueryServiceHelper.query("er_applyprojectbill", "expenseentryentity.entrycostcompany", new QFilter[]{qFilter});
                    if(bill != null && bill.size() > 0){
                        Set<Long> unitIdSet = bill.stream().map(v->{
                            if (v.getLong("expenseentryentity.entrycostcompany") != 0) {
                                return v.getLong("expenseentryentity.entrycostcompany");
                            } else return 0L;
                        }).collect(Collectors.toSet());
                        if(unitIdSet != null && unitIdSet.size() > 1){
                            this.getView().showErrorNotification(ResManager.loadKDString("移动端不支持立项多核算组织报销，请前往PC端进行操作。", "ERDailyloanMobileListPlugin_6",
                                    "fi-er-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
			}
        }
    }
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// 报销单相关列表加数据权限控制
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The custom parameter must equal the string "true". Any other value adds no permission
		// filter.
		if ("true".equals(formShowParameter.getCustomParam("datapermission"))) {
			long userid = RequestContext.get().getCurrUserId();
			String entityId = getEntityName();
			// Builds the user's "view" operation rule filter for the entity's app. A null result
			// means no restriction is added.
			QFilter qFilter = PermissionServiceHelper.getOperationRuleFilter(userid,
					BillAppEnum.getAppKeyByEntityId(entityId), entityId, "view", null);
			if (qFilter != null) {
				if (ErEntityTypeUtils.isRepaymentBill(entityId) || ErEntityTypeUtils.isReimCtlApplyBill(entityId)
						|| ErEntityTypeUtils.isMealApplicationBill(entityId)) {
					// 还款单、差旅报销管控补助申请单、报餐补申请单直接增加权限判断
					e.getCustomQFilters().add(qFilter);
				} else {
					// 其余单据同时放行项目负责人为当前用户的数据
					e.getCustomQFilters().add(qFilter.or(new QFilter("projectower.fbasedataid_id", "=", Long.valueOf(userid))));
				}
			}
		}
	}

	protected String getEntityName() {
		// Assumes the view is a MobileListView and returns its list model's entity id.
		return (String) ((MobileListView) this.getView()).getListModel().getEntityId();
	}
}
