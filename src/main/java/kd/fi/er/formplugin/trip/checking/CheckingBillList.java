/*
 * Backs the list of monthly checking bills (entity er_checkingbill) by narrowing the list from the
 * opening page's custom parameters, checking toolbar actions before they run, and running or
 * delegating them. The work is split across two events: beforeItemClick checks the selection and
 * may cancel, and itemClick runs only for clicks that were not cancelled. For the GAODE supplier,
 * the invoice fetch runs entirely inside beforeItemClick through amapRequestDeal, in three stages:
 * application status, issuing status, then invoice sync. Invoice requests open the modal
 * er_invoiceconfirm page, and closedCallBack reads its returned result maps to show a summary and
 * write operation logs.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.utils.URLChecker;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.checking.handler.CheckingBillConfirmValidate;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单列表：方便查看账单
 */
public class CheckingBillList extends AbstractListPlugin {

    /**
     * Used only by the GAODE paths to note lookups or replies that could not be used.
     */
    private static final Log logger = LogFactory.getLog(CheckingBillList.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call, so that each message key
     * is resolved inside this project.
     */
    private static final String BOS_ER_FORMPLUGIN = "fi-er-formplugin";
    /**
     * Control key of the bill list, and the source of every selection this plugin reads.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String VIEWDETAIL_BTN = "viewdetailbtn";
    private static final String GETCHECKINGBILL_BTN = "getcheckingbillbtn";

    /**
     * Item and operation keys compared in beforeItemClick, itemClick and beforeDoOperation; they
     * must match the keys configured on the form.
     */
    private static final String CONFIRM_BTN = "bar_confirm";
    private static final String DEL_BTN = "bar_del";
    private static final String VIEW_INVOICE_DETAILS_BTN = "viewinvoicedetails";
    private static final String GET_BILL_INVOICE = "getbillinvoice";
    private static final String INVOICE_REQUEST = "invoicerequest";

    // 确认账单直接开票
    private static final String CHECK_CONFIRM = "CHECK_CONFIRM";
    // 只进行开票申请
    private static final String CHECK_ONLY_INVOICE = "CHECK_ONLY_INVOICE";

    /**
     * Adds custom filters only for parameters that are present, so a list opened without
     * parameters shows every bill the base filter allows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        /* 寻找账期结束日期在指定范围内的账单*/
        // 1、获取界面参数
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 2、添加查询条件
        List<QFilter> customQFilters = new ArrayList<>();
        // The supplier code passed by the opening page must be stored exactly as in the server
        // field, because the comparison is by equality.
        if (null != customParams.get("server")) {
            customQFilters.add(new QFilter("server", "=", customParams.get("server")));
        }
        if (null != customParams.get("periodstartdate")) {
            // Both date bounds are tested against periodenddate: a bill matches when its period
            // ends between periodstartdate and periodenddate, whatever its start date.
            Date periodstartdate = TripCommonUtil.convertToDate(customParams.get("periodstartdate").toString());
            customQFilters.add(new QFilter("periodenddate", ">=", periodstartdate));
        }
        if (null != customParams.get("periodenddate")) {
            Date periodenddate = TripCommonUtil.convertToDate(customParams.get("periodenddate").toString());
            customQFilters.add(new QFilter("periodenddate", "<=", periodenddate));
        }
        if (null != customParams.get("settlemain")) {
            customQFilters.add(new QFilter("settlemain", "=", customParams.get("settlemain")));
        }
        // Filters are only set when at least one condition exists, which leaves the event's
        // default filters as they are otherwise.
        if (!customQFilters.isEmpty()) {
            e.setCustomQFilters(customQFilters);
        }

        // Newest periods come first, and bills with the same start date are grouped by supplier
        // code.
        e.setOrderBy("periodstartdate desc, server asc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click listeners on the toolbar and its buttons; beforeItemClick and
        // itemClick then filter by item key.
        this.addItemClickListeners(new String[]{TOOLBARAP, VIEWDETAIL_BTN, GETCHECKINGBILL_BTN, CONFIRM_BTN, DEL_BTN});
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // Only the bill-number column is taken over; the default hyperlink action is cancelled,
        // and the focused row's detail list is opened instead.
        if ("billnum".equals(fieldName)) {
            e.setCancel(Boolean.TRUE);

            this.showDetailCheckingList(Boolean.TRUE);
        }
    }

    /**
     * Each branch checks the selection and calls evt.setCancel(true) to block the click; an
     * uncancelled click goes on to itemClick. INVOICE_REQUEST always cancels, because its work is
     * done in a modal page.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        IFormView view = this.getView();

        if (StringUtils.equals(itemKey, CONFIRM_BTN)) {
            // Bill confirmation checks are handed entirely to CheckingBillConfirmValidate, which
            // receives the event and decides on cancelling it.
            new CheckingBillConfirmValidate(this.getView(), selectedRows).handle(evt);
        } else if (StringUtils.equals(itemKey, VIEW_INVOICE_DETAILS_BTN)) {
            // Viewing invoice details needs exactly one selected row, because itemClick then opens
            // selectedRows.get(0) without checking again.
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择一张账单进行查看。", "CheckingBillList_19", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (CollectionUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("仅支持查看单张账单的开票详情。", "CheckingBillList_12", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(itemKey, GET_BILL_INVOICE)) {
            // The limit of ten is checked before the empty check, so eleven rows get the limit
            // message; each blocked case shows a message and cancels.
            if (selectedRows.size() > 10) {
                view.showTipNotification(ResManager.loadKDString("不支持同时获取10条以上月结账单的发票信息。", "CheckingBillList_3", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请勾选月结账单后，再手动获取账单发票。", "CheckingBillList_1", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // Rows are read again from the database, because the list selection holds only primary
            // keys.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_checkingbill", "billnum,server,isinvoicerequest,invoicerequestno", new QFilter[]{qFilter});
            // Rows with a blank supplier are dropped first, so all later checks, including the
            // one-supplier rule, ignore them.
            dynamicObjects.removeIf(obj -> StringUtils.isBlank(obj.getString("server")));
            Set<String> serverSet = dynamicObjects.stream().map(obj -> obj.getString("server")).collect(Collectors.toSet());
            // Supplier codes are gathered into a set, so two or more distinct codes mean a mixed
            // selection.
            if (serverSet.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("只能同时选择相同服务商的数据。", "CheckingBillList_24", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Only these four supplier codes can fetch invoices; any other non-empty code blocks
            // the whole click.
            List<String> list = Arrays.asList(Supplier.XIECHENG.name(), Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(), Supplier.GAODE.name());
            List<DynamicObject> collect = dynamicObjects.stream().
                    filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("server"))
                            && !list.contains(dynamicObject.getString("server")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                view.showTipNotification(ResManager.loadKDString("目前仅支持获取差旅壹号、携程、滴滴和高德的发票，请重新选择。", "CheckingBillList_2", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 滴滴、高德账单需判断是否进行发票申请，未申请不允许获取发票
            List<String> specialServer = Arrays.asList(Supplier.GAODE.name(), Supplier.DIDI.name());
            // At this point the set holds at most one code, so its first element is the
            // selection's only supplier.
            if (!serverSet.isEmpty() && specialServer.contains(new ArrayList<>(serverSet).get(0))) {
                // For those suppliers every selected bill must already carry isinvoicerequest; all
                // offending bill numbers are listed in one message, separated by spaces.
                List<DynamicObject> notInvoiceRequestData = dynamicObjects.stream().filter(obj -> !obj.getBoolean("isinvoicerequest")).collect(Collectors.toList());
                if (!notInvoiceRequestData.isEmpty()) {
                    List<String> hasInvoiceApplyMessages = Lists.newLinkedList();
                    for (DynamicObject notInvoiceRequestDatum : notInvoiceRequestData) {
                        String billNum = notInvoiceRequestDatum.getString("billnum");
                        hasInvoiceApplyMessages.add(String.format(ResManager.loadKDString("%s：未进行开票申请，不允许获取发票。", "CheckingBillList_4", BOS_ER_FORMPLUGIN, new Object[0]), billNum));
                    }
                    view.showMessage(ResManager.loadKDString("获取发票失败", "InvoiceOrderBillList_19", BOS_ER_FORMPLUGIN, new Object[0]),
                            StringUtils.join(hasInvoiceApplyMessages, " "), MessageTypes.Default);
                    evt.setCancel(true);
                    return;
                }
            }
            // 携程账单编号预先校验
            List<String> ctripBillNums = dynamicObjects.stream().filter(dynamicObject -> Supplier.XIECHENG.name().equals(dynamicObject
                    .getString("server"))).map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toList());
            for (String ctripBillNum : ctripBillNums) {
                if ("".equals(ctripBillNum)) {
                    view.showTipNotification(ResManager.loadKDString("账单编号不允许为空。", "CTripSyncInvoiceValidate_0", BOS_ER_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (CtripSyncInvoiceUtil.dealBillNum(ctripBillNum).isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请检查携程服务商对应的月结账单编号是否正确。", "CTripSyncInvoiceValidate_1", BOS_ER_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // 高德账单查询开票状态并获取发票
            amapRequestDeal(dynamicObjects, evt);
        } else if (INVOICE_REQUEST.equals(itemKey)) {
            //DIDI和高德需要使用发票申请功能
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckingBillList_22", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Reads the fields that er_invoiceconfirm needs later, because selectedData is passed
            // to that page unchanged as checkingBills.
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObjectCollection selectedData = QueryServiceHelper.query("er_checkingbill", "billnum,server,operationtype," +
                    "id,settlementamount,billstatusname,formid,currency,settlemain,isinvoicerequest", new QFilter[]{qFilter});
            //保证选择的数据都是同一服务商
            Set<String> serverSet = selectedData.stream().map(obj -> obj.getString("server")).collect(Collectors.toSet());
            if (serverSet.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("只能同时选择相同服务商的数据。", "CheckingBillList_24", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            //只有DIDI和高德需要发票申请
            List<String> specialServer = Arrays.asList(Supplier.DIDI.name(), Supplier.GAODE.name());
            // Any code outside DIDI and GAODE, including a blank one, blocks the request.
            boolean notOnlyDIDI = serverSet.stream().anyMatch(obj -> !specialServer.contains(obj));
            if (notOnlyDIDI) {
                view.showTipNotification(ResManager.loadKDString("只有滴滴和高德需要单独进行开票申请。", "CheckingBillList_30", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 高德账单的结算主体不允许超过5个
            String server = selectedData.get(0).getString("server");
            if (Supplier.GAODE.name().equals(server)) {
                // Distinct settlemain IDs are counted, so ten bills across three settlement
                // entities pass and six entities do not.
                Set<Long> settleMainIds = selectedData.stream().map(obj -> obj.getLong("settlemain")).collect(Collectors.toSet());
                if (settleMainIds.size() > 5) {
                    view.showTipNotification(ResManager.loadKDString("不允许超过5个。", "CheckingBillList_32", BOS_ER_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // 保证选择的数据是属于“已审核”或者“已确认”的状态，并且尚未提交开票申请
            List<String> billStatusList = Arrays.asList("2", "3");
            // A single bill whose billstatusname is not "2" or "3", or that already has
            // isinvoicerequest set, blocks the whole selection.
            boolean judgeBillStatus = selectedData.stream().anyMatch(obj -> !billStatusList.contains(obj.getString("billstatusname")) || obj.getBoolean("isinvoicerequest"));
            if (judgeBillStatus) {
                view.showTipNotification(ResManager.loadKDString("只有已审核或者已确认的数据并且未进行开票的才能进行开票申请。", "CheckingBillList_31", BOS_ER_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Builds the bill-number text shown on the confirm page, one number per line, each
            // followed by a space and a newline.
            StringBuilder billNums = new StringBuilder();
            for (DynamicObject dynamicObject : selectedData) {
                billNums.append(dynamicObject.get("billnum"));
                billNums.append(" \n");
            }
            // 申请开票
            this.openConfirmWithInvoicePage(billNums, selectedData, Collections.singletonList(server), CHECK_ONLY_INVOICE);
            // Always cancels, because the request is completed by er_invoiceconfirm and reported
            // back through closedCallBack.
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (VIEWDETAIL_BTN.equalsIgnoreCase(key)) {
            // A toolbar click passes FALSE, so showDetailCheckingList checks the selection; the
            // hyperlink path passes TRUE and uses the focus row.
            this.showDetailCheckingList(Boolean.FALSE);
        } else if (VIEW_INVOICE_DETAILS_BTN.equals(key)) {
            // 查看开票详情
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("er_checkingbill");
            // beforeItemClick has already ensured exactly one row, so the first selected key
            // identifies the bill to open in a new main tab.
            billShowParameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            this.getView().showForm(billShowParameter);
        } else if (GET_BILL_INVOICE.equals(key)) {
            // 不同服务商根据不同的同步发票接口，根据billnum向不同的服务商获取发票信息
            IFormView view = this.getView();
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 处理携程、差旅壹号、滴滴服务商
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // This runs only after beforeItemClick passed, so the selection holds at most ten
            // bills of one supplier, all in the allowed list.
            DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "billnum,server,formid,operationtype", new QFilter[]{qFilter});
            // 根据server分组处理
            Map<String, List<DynamicObject>> serverAndBillsMap = checkingBills.stream().
                    collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("server")));
            // 调用商旅不同服务商同步发票的接口
            try {
                // 壹号
                if (serverAndBillsMap.get(Supplier.CHAILVYIHAO.name()) != null && !serverAndBillsMap.get(Supplier.CHAILVYIHAO.name()).isEmpty()) {
                    List<DynamicObject> numberOneBills = serverAndBillsMap.get(Supplier.CHAILVYIHAO.name());
                    Map<String, List<DynamicObject>> datas =
                            numberOneBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("formid")));
                    Set<Map.Entry<String, List<DynamicObject>>> entries = datas.entrySet();
                    Map<String, Set<String>> formAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
                    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                        String formid = entry.getKey();
                        List<DynamicObject> value = entry.getValue();
                        // Numbers are normalized by TripCheckingInvoiceImageInfoUtil.dealBillNum
                        // and gathered into a set, so duplicates within one form collapse.
                        Set<String> billNums = value.stream().map(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum")))
                                .collect(Collectors.toSet());
                        formAndBillNumMap.put(formid, billNums);
                    }
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    Set<String> allNums = Sets.newHashSetWithExpectedSize(16);
                    // Example: plane bills {A,B} and train bills {B,C} give plane=[A,B],
                    // train=[B,C] and all=[A,B,C]; the order in all is not fixed, because it comes
                    // from a HashSet.
                    formAndBillNumMap.forEach((k, v) -> {
                        if ("er_planecheckingbill".equalsIgnoreCase(k)) {
                            params.put("plane", new ArrayList<>(v));
                        }
                        if ("er_traincheckingbill".equalsIgnoreCase(k)) {
                            params.put("train", new ArrayList<>(v));
                        }
                        allNums.addAll(v);
                    });
                    params.put("all", new ArrayList<>(allNums));
                    ITripService ttripService = TripServiceFactory.getTripService("TTripService");
                    // The supplier code is added to the same map after the number lists, before it
                    // is handed to the trip service.
                    params.put("server", Supplier.CHAILVYIHAO.name());
                    /* 同步开票信息*/
                    ttripService.syncCheckingImageInfoFromTrip(params);
                }
                // 携程
                if (serverAndBillsMap.get(Supplier.XIECHENG.name()) != null && !serverAndBillsMap.get(Supplier.XIECHENG.name()).isEmpty()) {
                    // XIECHENG and DIDI share getServerInvoice and differ only in their
                    // field-mapping number; GAODE has no block here, because amapRequestDeal
                    // handled it.
                    this.getServerInvoice(serverAndBillsMap, Supplier.XIECHENG.name(), "C_SyncInvoice");
                }
                // 滴滴
                if (serverAndBillsMap.get(Supplier.DIDI.name()) != null && !serverAndBillsMap.get(Supplier.DIDI.name()).isEmpty()) {
                    this.getServerInvoice(serverAndBillsMap, Supplier.DIDI.name(), "D_SyncInvoice");
                }
                // The success notice appears only if every supplier call returned without
                // throwing.
                view.showSuccessNotification(ResManager.loadKDString("已获取所选账单的发票信息。", "CheckingBillList_20", BOS_ER_FORMPLUGIN, new Object[0]));
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("操作失败，请查看商旅集成日志。", "CheckingBillList_21", BOS_ER_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on the message box whose callback ID is "ok" and only on Yes; it then runs the
        // confirmchecking operation on this view with default options.
        if (StringUtils.equals("ok", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            this.getView().invokeOperation("confirmchecking", operateOption);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        // Reply from the er_getcheckingbill page opened in afterDoOperation; an absent or empty
        // map means nothing happened and shows nothing.
        if ("er_getcheckingbill".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            Boolean isSuccess = (Boolean) returnData.get("isSuccess");
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("账单获取成功。", "CheckingBillList_16", BOS_ER_FORMPLUGIN, new Object[0]));
            } else {
                // On failure the page's own detail text is shown as it is.
                String detail = (String) returnData.get("detail");
                this.getView().showErrorNotification(detail);
            }
        } else if ("er_invoiceconfirm".equals(actionId)) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            // 刷新当前页面
            billList.refresh();
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            // resultmap maps each bill number to "success" (case-insensitive) or to an error text;
            // invoicemap maps bill numbers to the invoicing data used for logging.
            Map<String, String> resultmap = (Map<String, String>) returnData.get("resultmap");
            Map<String, DynamicObject> invoicemap = (Map<String, DynamicObject>) returnData.get("invoicemap");
            StringBuilder msg = new StringBuilder();
            int count = 0;
            // Each failed entry adds a line of the form "billnum:  error" and raises count.
            for (Map.Entry<String, String> entry : resultmap.entrySet()) {
                String billnum = entry.getKey();
                String errormsg = entry.getValue();
                if (!"success".equalsIgnoreCase(errormsg)) {
                    msg.append(billnum).append(":  ").append(errormsg).append("\t").append("\n");
                    count++;
                }
            }
            // Example: three results with one failure give a title reading three in total, two
            // succeeded and one failed, with the failure line in the body.
            if (StringUtils.isNotEmpty(msg.toString())) {
                int size = resultmap.size();
                String title="";
                // Whether invoicemap is present decides the wording: confirm-and-invoice when
                // present, invoice request only when absent.
                if (returnData.containsKey("invoicemap")){
                    title = String.format(ResManager.loadKDString("共%1$s条单据，账单确认成功%2$s条，失败%3$s条。", "ConfirmBillMsg_0", BOS_ER_FORMPLUGIN, new Object[0]), size, size - count, count);

                }else {
                    title = String.format(ResManager.loadKDString("共%1$s条单据，账单申请开票成功%2$s条，失败%3$s条。", "ConfirmBillMsg_1", BOS_ER_FORMPLUGIN, new Object[0]), size, size - count, count);

                }
                this.getView().showMessage(title,
                        msg.toString(),
                        MessageTypes.Default);
            } else {
                if (returnData.containsKey("invoicemap")){
                    this.getView().showSuccessNotification(ResManager.loadKDString("账单确认成功。", "ConfirmBillMsg_2", BOS_ER_FORMPLUGIN, new Object[0]));
                }else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("账单申请开票成功。", "ConfirmBillMsg_3", BOS_ER_FORMPLUGIN, new Object[0]));
                }
            }
            // Logs are written only when invoicing data came back, one entry per bill in
            // invoicemap.
            if (null != invoicemap && !invoicemap.isEmpty()) {
                // 记录业务日志
                this.recordLogInfo(invoicemap, resultmap);
            }
        }

    }

    // 查看每月交易明细
    private void showDetailCheckingList(Boolean isRowClick) {
        IFormView view = this.getView();
        BillList billList = this.getControl(BILLLISTAP);
        Long checkingBillId = null;

        // From the toolbar exactly one selected row is required; the hyperlink path relies on the
        // row that was just clicked holding the focus.
        if (!isRowClick) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            if (selectedRows.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckingBillList_17", BOS_ER_FORMPLUGIN, new Object[0]));
                return;
            }
            if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量查看。", "CheckingBillList_18", BOS_ER_FORMPLUGIN, new Object[0]));
                return;
            }
            checkingBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        } else {
            checkingBillId = (Long) billList.getFocusRowPkId();
        }

        // formid names the detail entity; the supplier, period dates and bill number go with it so
        // that the opened list can narrow its rows.
        DynamicObject checkingBill = QueryServiceHelper.queryOne("er_checkingbill", "formid,server,periodstartdate,periodenddate,billnum", new QFilter[]{
                new QFilter("id", "in", checkingBillId)});
        String formId = checkingBill.getString("formid");
        // A missing or whitespace-only formid cannot name a list to open, so a tip is shown
        // instead.
        if (formId != null && !formId.trim().isEmpty()) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId(formId);
            listShowParameter.setCustomParam("server", checkingBill.getString("server"));
            listShowParameter.setCustomParam("startdate", checkingBill.getDate("periodstartdate"));
            listShowParameter.setCustomParam("enddate", checkingBill.getDate("periodenddate"));
            listShowParameter.setCustomParam("checkingbillnum", checkingBill.getString("billnum"));
            // The flag tells the opened list that it is being viewed from a checking bill.
            listShowParameter.setCustomParam("isViewCheckingbill", true);
            view.showForm(listShowParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("单据类型未确认，请检查数据。", "CheckingBillList_23", BOS_ER_FORMPLUGIN, new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Sources that are not a FormOperate yield an empty key, so none of the branches below
        // apply.
        String itemKey = args.getSource() instanceof FormOperate ? ((FormOperate) args.getSource()).getOperateKey() : "";

        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (StringUtils.equals(itemKey, "delete")) {
            // 仅仅支持单个删除
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作。", "CheckingBillList_0", BOS_ER_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
            // 获取账单及账单计费表（明细）
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // The bill may have been removed since the list was loaded, so a missing row cancels
            // with its own message.
            DynamicObject idSelectedDate = QueryServiceHelper.queryOne("er_checkingbill", "billnum,formid", new QFilter[]{qFilter});
            if (null == idSelectedDate) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", BOS_ER_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }

            String billnum = idSelectedDate.getString("billnum");
            String formid = idSelectedDate.getString("formid");
            qFilter = new QFilter("checkingbillnum", "=", billnum);
            // Looks in the bill's detail entity for rows whose checkingbillnum equals this bill's
            // number; even one such row blocks the delete.
            DynamicObjectCollection listDate = QueryServiceHelper.query(formid, "id", new QFilter[]{qFilter});
            if (null != listDate && !listDate.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("月结账单存在结算明细，不能删除。", "CheckingBillList_13", BOS_ER_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        OperationResult result = eventArgs.getOperationResult();
        // Nothing follows a failed operation, or one with no result.
        if (result == null || !result.isSuccess()) {
            return;
        } else if (GETCHECKINGBILL_BTN.equals(eventArgs.getOperateKey())) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_getcheckingbill");
            paramMap.put("formType", "14");
            paramMap.put("needCallBack", Boolean.TRUE);
            Map<String, Object> customParam = new HashMap<>();

            ListView list = (ListView) this.getView();
            ControlFilters filters = list.getControlFilters();
            // Order of preference for the settlement entity: the list's settlemain.id filter, then
            // the first organisation the user may query er_checkingbill in, then the current
            // request organisation.
            List settlemains = filters.getFilter("settlemain.id");
            Long settlemainId = null;
            // Only the first filter value is used, and a blank value counts as no filter.
            if (settlemains != null && settlemains.size() > 0 && StringUtils.isNotBlank(settlemains.get(0).toString())) {
                settlemainId = Long.valueOf(settlemains.get(0).toString());
            }
            if (settlemainId == null) {
                // The app ID defaults to "em" when the view has none, so the permission lookup
                // always gets an app number.
                String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
                List<Long> orgs = ErPermissionServiceHelper.getOrgListWithQueryPerm(appNum, "er_checkingbill");
                if (orgs != null && orgs.size() > 0) {
                    settlemainId = orgs.get(0);
                }
            }
            if (settlemainId == null) {
                settlemainId = (Long) RequestContext.get().getOrgId();
            }
            // The chosen ID goes into the new page's custom parameters under settlemain.
            customParam.put("settlemain", settlemainId);
            paramMap.put("customParam", customParam);
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    /**
     * Asks one supplier for invoices, one remote call per distinct non-empty bill number, using
     * that supplier's field-mapping entry on er_checkingbill.
     */
    private void getServerInvoice(Map<String, List<DynamicObject>> serverAndBillsMap, String server, String fieldMappingNumber) {
        List<DynamicObject> tripBills = serverAndBillsMap.get(server);
        Set<String> billNums = tripBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum"))).map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
        // 构造账单和开票申请操作类型map
        Map<String, String> billNumAndOpertionTypeMap = tripBills.stream().collect(Collectors.toMap(obj -> obj.getString("billnum"), obj -> obj.getString("operationtype"), (exist, newData) -> exist));
        for (String billNum : billNums) {
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
            params.put("billnum", billNum);
            params.put("operationtype", billNumAndOpertionTypeMap.get(billNum));
            // The result is not read; progress is left to the supplier call and its logs, and a
            // thrown exception ends itemClick's try block.
            TripCommonUtil.invoke(server, "er_checkingbill", null, fieldMappingNumber, params);
        }
    }

    /**
     * Writes one operation log per bill that had invoicing data, with the bill's result from
     * resultmap.
     */
    private void recordLogInfo(Map<String, DynamicObject> invoicemap, Map<String, String> resultmap) {
        for (Map.Entry<String, DynamicObject> entryMap : invoicemap.entrySet()) {
            String billnum = entryMap.getKey();
            DynamicObject entry = entryMap.getValue();
            String res = "";
            String errmsg = ResManager.loadKDString("成功", "CorpAccountSettingEdit_6", BOS_ER_FORMPLUGIN, new Object[0]);
            // A missing result is treated as failure, and errmsg then takes the missing value as
            // it is.
            String result = resultmap.get(billnum);
            if (StringUtils.isNotEmpty(result) && "success".equalsIgnoreCase(result)) {
                // 成功
                res = ResManager.loadKDString("成功", "CorpAccountSettingEdit_6", BOS_ER_FORMPLUGIN, new Object[0]);
            } else {
                res = ResManager.loadKDString("失败", "CorpAccountSettingEdit_5", BOS_ER_FORMPLUGIN, new Object[0]);
                errmsg = result;
            }
            // The log text puts together the bill's amount and all invoice-header fields from the
            // invoicemap entry, followed by the result and the feedback text.
            MultiLangEnumBridge logmsg = new MultiLangEnumBridge(String
                    .format("月结账单%1$s，账单金额：%2$s，开票抬头：%3$s，纳税人识别号：%4$s，联系人：%5$s，联系电话：%6$s，接收邮箱：%7$s，配送地址：%8$s，电话：%9$s，账号：%10$s，开户银行：%11$s，注册地址：%12$s；\n确认结果：%13$s，反馈信息：%14$s", billnum,
                            entry.getBigDecimal("settlementamount").toString(), entry.getString("invoicetitle"), entry.getString("taxpayeridentifynum"),
                            entry.getString("contact"), entry.getString("phone"), entry.getString("email"), entry.getString("address"), entry.getString("telephone"),
                            entry.getString("bankaccount"), entry.getString("depositbank"), entry.getString("registeredaddress"), res, errmsg), "OperationLogMsg_0", BOS_ER_FORMPLUGIN);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("确认账单并申请开票", "ConfirmBillAndApplyInvoice_0", BOS_ER_FORMPLUGIN);
            // Logged under operation key applyinvoice against the current organisation, with the
            // bill number as the business key.
            OperationLogUtil.saveLogInfo(billnum, logmsg, RequestContext.get().getOrgId(), "applyinvoice", opName, this.getView());
        }
    }

    // 开票确认弹框
    private void openConfirmWithInvoicePage(StringBuilder billNums, DynamicObjectCollection allSelectedListData, List<String> serverList, String type) {
        FormModel formModel = null;
        // Only the first supplier in the list is used; both callers pass the one supplier of the
        // selection.
        String server = serverList.get(0);
        if (CHECK_CONFIRM.equals(type)) {
            formModel = new FormModel("er_invoiceconfirm", ResManager.loadKDString("账单确认及申请开票", "ConfirmInvoice_0", BOS_ER_FORMPLUGIN, new Object[0]), "1", true);
        } else {
            // Before an invoice request, specialDeal may check the GAODE receiver data and stop
            // here, after it has already shown its own messages.
            boolean ifContinue = this.specialDeal(allSelectedListData, server);
            if (!ifContinue) {
                return;
            }
            // 开票申请
            formModel = new FormModel("er_invoiceconfirm", ResManager.loadKDString("申请开票", "ConfirmInvoice_1", BOS_ER_FORMPLUGIN, new Object[0]), "1", true);
        }
        // Shown as a modal page; its closing returns to closedCallBack under er_invoiceconfirm.
        formModel.setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("billnums", billNums.toString());
        // The queried rows are passed as they are, so the page sees the same fields that the
        // INVOICE_REQUEST branch read.
        customParam.put("checkingBills", allSelectedListData);
        customParam.put("server", server);
        // 开票确认 or 开票申请
        customParam.put("functionType", type);
        formModel.setCustomParam(customParam);
        ShowPageUtils.showPage(formModel, this);
    }

    // 获取高德开票基础信息时，需特殊处理
    private boolean specialDeal(DynamicObjectCollection allSelectedListData, String server) {
        boolean ifContinue = true;
        // 仅高德账单需要校验并获取开票基础信息
        if (Supplier.GAODE.name().equals(server)) {
            // The receiver-query URL comes from the G_Query_Receiver field mapping and is probed
            // with a timeout argument of 3000 before any call is made.
            DynamicObject fieldMapping = QueryServiceHelper.queryOne("er_trip_fieldmapping", "url", new QFilter[]{
                    new QFilter("number", "=", "G_Query_Receiver")});
            if (!URLChecker.isReachable(fieldMapping.getString("url"), 3000)) {
                ifContinue = false;
                this.getView().showTipNotification(String.format(ResManager.loadKDString("URL：%s，无法联通，请联系管理员。", "CheckingBillList_AMAP_Receiver_01", BOS_ER_FORMPLUGIN, new Object[0]), fieldMapping.getString("url")));
                return ifContinue;
            }
            // One receiver lookup runs per distinct settlement entity, not per bill, with the
            // organisation name as the exact invoice title.
            Set<Long> settleMainIds = allSelectedListData.stream().map(obj -> obj.getLong("settlemain")).collect(Collectors.toSet());
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", new QFilter[]{new QFilter("id", "in", settleMainIds)});
            Map<String, Object> params = new HashMap<>(8);
            List<String> messageList = new ArrayList<>(16);
            for (Long settleMainId : settleMainIds) {
                // An ID that is missing from the cache result adds a message but does not stop the
                // loop, so every entity is still checked.
                if (!orgMap.containsKey(settleMainId)) {
                    messageList.add(ResManager.loadKDString("月结账单部分数据费用承当公司为空，请检查。", "CheckingBillList_35", BOS_ER_FORMPLUGIN, new Object[0]));
                    continue;
                }
                DynamicObject org = orgMap.get(settleMainId);
                if (org == null) {
                    logger.info("费用承担公司ID:{},查不到数据", settleMainId);
                    continue;
                }
                // params is reused, and each pass overwrites both keys before the call.
                params.put("invoiceTitleExact", org.getString("name"));
                params.put("settleMainId", settleMainId);
                Object invoke = TripCommonUtil.invoke(server, "er_invoice_entity", null, "G_Query_Receiver", params);
                // A reply that is not a list counts as a lookup failure for this organisation.
                if (!(invoke instanceof List)) {
                    messageList.add(String.format(ResManager.loadKDString("费用承担公司：%s获取收票主体失败。", "CheckingBillList_33", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name")));
                } else {
                    List<Map<String, Object>> ls = (List<Map<String, Object>>) invoke;
                    Map<String, Object> result = ls.get(0);
                    // Success needs a TRUE success flag in the first reply map, then a non-null
                    // data field whose first JSON element has code "1"; any other code reports
                    // that element's message.
                    if (null != result && ((Boolean) result.getOrDefault("success", Boolean.FALSE)).booleanValue()) {
                        Object success = result.get("success");
                        Object data = result.get("data");
                        if (!(success instanceof Boolean) || null == data) {
                            messageList.add(String.format(ResManager.loadKDString("费用承担公司：%s获取收票主体失败。", "CheckingBillList_33", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name")));
                            continue;
                        }
                        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                        if (jsona != null && !jsona.isEmpty()) {
                            JSONObject json = jsona.getJSONObject(0);
                            String code = json.getString("code");
                            if (!"1".equals(code)) {
                                messageList.add(String.format(ResManager.loadKDString("费用承担公司：%1$s获取收票主体失败，失败原因：%2$s。", "CheckingBillList_34", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name"), json.getString("message")));
                            }
                        } else {
                            messageList.add(String.format(ResManager.loadKDString("费用承担公司：%s获取收票主体失败。", "CheckingBillList_33", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name")));
                        }
                    } else if (result != null) {
                        // On a non-success reply the reply's msg is used as the reason when
                        // present and non-empty; otherwise the generic failure text is used.
                        messageList.add((!result.containsKey("msg") || StringUtils.isEmpty(result.get("msg").toString())) ? String.format(ResManager.loadKDString("费用承担公司：%s获取收票主体失败。", "CheckingBillList_33", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name")) : String.format(ResManager.loadKDString("费用承担公司：%1$s获取收票主体失败，失败原因：%2$s。", "CheckingBillList_34", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name"), result.get("msg").toString()));
                    } else {
                        messageList.add(String.format(ResManager.loadKDString("费用承担公司：%s获取收票主体失败。", "CheckingBillList_33", BOS_ER_FORMPLUGIN, new Object[0]), org.getString("name")));
                    }
                }
            }
            // All collected messages are shown together, one per line, and any single one stops
            // the request.
            if (!messageList.isEmpty()) {
                ifContinue = false;
                this.getView().showMessage("", String.join("\n", messageList), MessageTypes.Default);
            }
        }
        return ifContinue;
    }

    /**
     * Checks the invoice state of GAODE bills and syncs finished invoices; it cancels evt whenever
     * a flag was reset or there are messages to show.
     */
    private void amapRequestDeal(DynamicObjectCollection dynamicObjects, BeforeItemClickEvent evt) {
        // 仅高德账单需要获取发票
        Optional<DynamicObject> server = dynamicObjects.stream().filter(obj -> Supplier.GAODE.name().equals(obj.getString("server"))).findAny();
        // Without a GAODE bill nothing is done; since the selection holds one supplier, either
        // every bill is GAODE or none is.
        if (!server.isPresent()) {
            return;
        }
        Set<String> billNums = dynamicObjects.stream().map(obj -> obj.getString("billnum")).collect(Collectors.toSet());
        // Loads full objects rather than query rows, because bills whose application failed are
        // changed and saved below.
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_checkingbill", "server,isinvoicerequest,billnum,invoicerequestno,formid,operationtype", new QFilter[]{new QFilter("billnum", "in", billNums)});
        List<String> messageList = new ArrayList<>(16);
        List<DynamicObject> toUpdate = new ArrayList<>(16);

        DynamicObject fieldMapping = QueryServiceHelper.queryOne("er_trip_fieldmapping", "url", new QFilter[]{
                new QFilter("number", "=", "G_Invoice_Application_Status")});
        // Only the application-status URL is probed; if it cannot be reached the method returns
        // after the tip, and cancels evt.
        if (!URLChecker.isReachable(fieldMapping.getString("url"), 3000)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("URL：%s，无法联通，请联系管理员。", "CheckingBillList_AMAP_Receiver_01", BOS_ER_FORMPLUGIN, new Object[0]), fieldMapping.getString("url")));
            evt.setCancel(true);
            return;
        }
        // 发票申请已通过、需继续查询开票状态的账单编号
        Set<String> validBillNums = new HashSet<>();

        // ===== 第一阶段：检查所有账单的发票申请状态 =====
        Map<String, Object> params = new HashMap<>(16);

        for (DynamicObject bill : bills) {
            String billNum = bill.getString("billnum");
            params.put("billnum", billNum);

            // 调用发票申请状态查询接口
            Map<String, Object> result = invokeTripApi("G_Invoice_Application_Status", params);

            // isResultValid returns true when the reply cannot be used, so this branch records a
            // failure and moves on to the next bill.
            if (isResultValid(result)) {
                logger.info("字段映射结果解析失败");
                messageList.add(formatMessage(billNum, result,
                        ResManager.loadKDString("发票申请状态查询失败", "CheckingBillList_AMAP_InvoiceApplication_Status_01", BOS_ER_FORMPLUGIN, new Object[0])));
                continue;
            }

            // 匹配流水单
            List<JSONObject> matched = matchBySerialNo(result, bill.getString("invoicerequestno"));

            if (matched.isEmpty()) {
                logger.info("发票申请状态查询失败:未匹配到对应数据,无需获取发票");
                messageList.add(formatMessage(billNum, result,
                        ResManager.loadKDString("发票申请状态查询失败", "CheckingBillList_AMAP_InvoiceApplication_Status_01", BOS_ER_FORMPLUGIN, new Object[0])));
                continue;
            }

            // 检查每张流水单的申请状态
            for (JSONObject item : matched) {
                Integer status = item.getInteger("applyStatus");

                // Statuses 0, 3 and 8 clear isinvoicerequest so the bill can be requested again; 1
                // and 7 only report waiting; any other status sends the bill to stage two.
                if (Arrays.asList(0, 3, 8).contains(status)) {
                    // 申请已驳回，重置为未申请
                    bill.set("isinvoicerequest", "0");
                    // A bill with several such items is added to toUpdate once per item.
                    toUpdate.add(bill);
                    messageList.add(String.format(ResManager.loadKDString("账单%s：发票申请已驳回，需重新申请。", "CheckingBillList_AMAP_InvoiceApplication_Status_03", BOS_ER_FORMPLUGIN, new Object[0]), billNum));
                } else if (Arrays.asList(1, 7).contains(status)) {
                    // 申请还在审批中
                    messageList.add(String.format(ResManager.loadKDString("账单%s：发票申请还在审批中。", "CheckingBillList_AMAP_InvoiceApplication_Status_02", BOS_ER_FORMPLUGIN, new Object[0]), billNum));
                } else {
                    // 其他状态继续查询开票状态
                    validBillNums.add(billNum);
                }
            }
        }

        // ===== 第二阶段：检查所有已通过的账单的发票开具状态 =====
        // 使用Map来跟踪每个billNum对应的所有invoiceId
        Map<String, List<String>> billNumAndInvoiceIdMap = new HashMap<>(16);
        // 收集所有需要调用G_SyncInvoice的invoiceId
        for (DynamicObject bill : bills) {
            String billNum = bill.getString("billnum");

            if (!validBillNums.contains(billNum)) {
                continue;
            }

            params.put("billnum", billNum);

            // 调用发票开具状态接口
            Map<String, Object> result = invokeTripApi("G_Invoice_Status", params);

            if (isResultValid(result)) {
                messageList.add(formatMessage(billNum, result,
                        ResManager.loadKDString("发票开票状态查询失败", "CheckingBillList_AMAP_InvoiceApplication_Status_10", BOS_ER_FORMPLUGIN, new Object[0])));
                continue;
            }

            // 获取流水单数据
            List<JSONObject> matched = matchBySerialNo(result, bill.getString("invoicerequestno"));

            if (matched.isEmpty()) {
                logger.info("发票开票状态查询失败:未匹配到对应数据,无需获取发票");
                messageList.add(formatMessage(billNum, result,
                        ResManager.loadKDString("发票开票状态查询失败", "CheckingBillList_AMAP_InvoiceApplication_Status_10", BOS_ER_FORMPLUGIN, new Object[0])));
                continue;
            }

            // 检查每张流水单的开票状态
            for (JSONObject item : matched) {
                Integer status = item.getInteger("invoiceStatus");

                // Statuses 1, 4 and 5 clear the request flag as in stage one; 0 means still being
                // issued; any other status collects the item's invoiceId for syncing.
                if (Arrays.asList(1, 4, 5).contains(status)) {
                    // 开具失败，重置为未申请
                    bill.set("isinvoicerequest", "0");
                    toUpdate.add(bill);
                    messageList.add(String.format(ResManager.loadKDString("账单%1$s：发票开具失败，请重新申请开票。", "CheckingBillList_AMAP_InvoiceApplication_Status_06", BOS_ER_FORMPLUGIN, new Object[0]), billNum));
                } else if (status == 0) {
                    // 还在开具中
                    messageList.add(String.format(ResManager.loadKDString("账单%s：发票还在开具中，请等待。", "CheckingBillList_AMAP_InvoiceApplication_Status_07", BOS_ER_FORMPLUGIN, new Object[0]), billNum));
                } else {
                    // 其他状态，收集invoiceId
                    billNumAndInvoiceIdMap.merge(billNum, new ArrayList<>(Collections.singletonList(item.getString("invoiceId"))), (newData, exist) -> {
                        newData.addAll(exist);
                        return newData;
                    });
                }
            }
        }

        if (!toUpdate.isEmpty()) {
            // The flag resets are saved in one transaction; a save failure marks it for rollback
            // and is rethrown wrapped in a RuntimeException, so the click fails.
            try (TXHandle txHandle = TX.required()) {
                try {
                    //批量更新开票申请状态。
                    SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // 开票失败转尚未申请的账单不能继续调用G_SyncInvoice接口
            evt.setCancel(true);
        }

        // With no invoice to sync, the collected messages are shown and the click is cancelled;
        // with no messages either, evt is left as it is.
        if (billNumAndInvoiceIdMap.isEmpty()) {
            if (!messageList.isEmpty()) {
                // 提示处理结果
                this.getView().showMessage("", String.join("\n", messageList), MessageTypes.Default);
                evt.setCancel(true);
            }
            return;
        }

        // ===== 第三阶段：处理需要调用G_SyncInvoice的账单 =====
        for (Map.Entry<String, List<String>> entry : billNumAndInvoiceIdMap.entrySet()) {
            String billNum = entry.getKey();
            List<String> invoiceIds = entry.getValue();

            params.put("billnum", billNum);

            // 遍历每个invoiceId进行发票查询
            for (String invoiceId : invoiceIds) {
                params.put("invoiceId", invoiceId);

                Map<String, Object> result = invokeTripApi("G_SyncInvoice", params);

                if (isResultValid(result)) {
                    logger.info("字段映射结果解析失败");
                    messageList.add(formatMessage(billNum, result,
                            ResManager.loadKDString("账单发票查询失败。", "CheckingBillList_AMAP_InvoiceApplication_Status_08", BOS_ER_FORMPLUGIN, new Object[0])));
                    continue;
                }

                // A message is added for each successful call as well, so reaching stage three
                // always ends in the message box and a cancelled click.
                messageList.add(formatMessage(billNum, result,
                        ResManager.loadKDString("账单发票查询成功。", "CheckingBillList_AMAP_InvoiceApplication_Status_09", BOS_ER_FORMPLUGIN, new Object[0])));
            }
        }

        if (!messageList.isEmpty()) {
            // 提示处理结果
            this.getView().showMessage("", String.join("\n", messageList), MessageTypes.Default);
            evt.setCancel(true);
        }
    }

    /**
     * 调用字段映射接口
     */
    private Map<String, Object> invokeTripApi(String filedMappingNumber, Map<String, Object> params) {
        // Always calls the GAODE supplier's field mapping on er_checkingbill, and returns the
        // first map of a non-empty list reply, otherwise null.
        Object result = TripCommonUtil.invoke(Supplier.GAODE.name(), "er_checkingbill", null, filedMappingNumber, params);

        if (result instanceof List && !((List<?>) result).isEmpty()) {
            return ((List<Map<String, Object>>) result).get(0);
        }

        return null;
    }

    /**
     * 判断接口返回结果是否无效
     */
    private boolean isResultValid(Map<String, Object> result) {
        // True means the reply is unusable: it is null, its success is not exactly Boolean.TRUE,
        // or it has no data.
        return result == null || !Boolean.TRUE.equals(result.get("success")) || result.get("data") == null;
    }

    /**
     * 根据流水单号匹配数据
     */
    private List<JSONObject> matchBySerialNo(Map<String, Object> result, String serialNo) {
        // data is serialized to JSON and parsed again as an array, so it works whether the reply
        // holds plain maps or JSON objects.
        Object data = result.get("data");
        JSONArray array = JSON.parseArray(JSON.toJSONString(data));

        if (array == null || array.isEmpty()) {
            return Collections.emptyList();
        }

        // The expected shape is data = [ { data: [ {serialNo, ...}, ... ] } ]; only the first
        // outer element is read.
        JSONObject dataJson = array.getJSONObject(0);
        JSONArray jsonArray = dataJson.getJSONArray("data");

        if (jsonArray == null || jsonArray.isEmpty()) {
            return Collections.emptyList();
        }

        // Keeps the inner items whose serialNo equals the bill's request number; an empty result
        // tells the caller that nothing matched.
        return jsonArray.stream()
                .map(obj -> (JSONObject) obj)
                .filter(obj -> serialNo.equals(obj.getString("serialNo")))
                .collect(Collectors.toList());
    }

    /**
     * 格式化提示消息
     */
    private String formatMessage(String billNum, Map<String, Object> result, String defaultMsg) {
        // A null reply or a missing msg gives an empty reason, and the shorter pattern "bill:
        // default message." is then used.
        String msg = (result != null) ? (String) result.getOrDefault("msg", "") : "";

        if (StringUtils.isBlank(msg)) {
            return String.format(ResManager.loadKDString("账单%1$s：%2$s。", "CheckingBillList_AMAP_InvoiceApplication_Status_04", BOS_ER_FORMPLUGIN, new Object[0]), billNum, defaultMsg);
        }

        // With a reason present, the message reads bill, default text, then the failure reason
        // taken from the reply.
        return String.format(ResManager.loadKDString("账单%1$s：%2$s，失败原因：%3$s", "CheckingBillList_AMAP_InvoiceApplication_Status_05", BOS_ER_FORMPLUGIN, new Object[0]), billNum, defaultMsg, msg);
    }
}
