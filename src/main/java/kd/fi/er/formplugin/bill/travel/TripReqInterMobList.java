/*
 * Drives a mobile list of international trip request bills. beforeShowBill picks the form and
 * status a bill opens in, and setFilter widens the data permission filter to bills listing the
 * current user in projectower or, by a config switch, in multitravelers. Reimbursement push
 * operations are tagged with their key and a mobile flag. The book and button_more buttons act on
 * the first selected row: beforeClick may cancel booking, click opens the booking view or a bottom
 * modal of more actions, and closedCallBack turns that modal's returned buttonKey into the
 * intertripchange operation.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;

import org.apache.commons.lang3.StringUtils;

/**
* 出国申请移动列表插件
*/
public final class TripReqInterMobList extends AbstractMobListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("book", "button_more");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 如果无智能报销证书,则隐藏控制
        LicenseCheckResult license = ErAIUtils.hasErAILicense();
        // Without the license the autoreimburse control is hidden; with it the control keeps its
        // configured visibility.
        if (!license.getHasLicense()) {
            this.getView().setVisible(false,"autoreimburse");
        }
    }

    /**
     * 单据显示前,按单据状态设置打开的表单及状态
     * 
     * @param e 事件对象
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // New bills keep the event's defaults; for existing bills the current list row's stored
        // status chooses the target.
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            IListView listView = (IListView)this.getView();
            String billStatus = listView.getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)
                || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus)
                || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                e.getParameter().setFormId("er_tripreq_inter_approval");
            }
            else if (ErBillStatusEnum.B.toString().equals(billStatus)) {
                e.getParameter().setFormId("er_tripreq_inter_approval");
            }
            else if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.EDIT);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = e.getSpecialDataPermQFilter();
        Long userId = RequestContext.get().getCurrUserId();
        if (qFilter == null) {
            // When the event carries no special data-permission filter, one is built by
            // CommonUtilHelper for this list's entity.
            qFilter = CommonUtilHelper.getSpecialDataPermissionFilter(this.getView(), ((MobileListView)this.getView()).getListModel().getEntityId());
        }
        // If both sources give null, the user sees only bills whose projectower contains them;
        // otherwise that condition is OR-ed in, widening rather than narrowing the list, e.g. base
        // filter F becomes F or projectower contains user 100.
        if (qFilter == null) {
            qFilter = new QFilter("projectower.fbasedataid_id", "=", userId);
        }
        else {
            qFilter = qFilter.or(new QFilter("projectower.fbasedataid_id", "=", userId));
        }
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        // With the switch on, bills listing the user in multitravelers are OR-ed in as well.
        if (paramValue) {
            qFilter = qFilter.or(new QFilter("multitravelers.fbasedataid_id", "=", userId));
        }
        e.setSpecialDataPermQFilter(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Other operations and other push keys pass through unchanged; the source key and mobile
        // flag are set as variables on the push option.
        if (source instanceof Push) {
            Push push = (Push)source;
            String operateKey = push.getOperateKey();
            // 单据转报销单弹窗点击确定才埋入来源单据key和移动端标志
            if (StringUtils.equalsAny(operateKey, "pushreimburse", "pushtoreimburse", "pushtonotstepreim")) {
                push.getOption().setVariableValue("botp_push_op_key", operateKey);
                push.getOption().setVariableValue("ismobilepush", "true");
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        // Both click hooks act only when a row is selected and always use the first selected row's
        // primary key; with no selection the click goes ahead unchecked.
        if (listSelectedRowCollection.size() > 0) {
            Long billId = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
            switch (key) {
                case "book":
                    // 判断是否可免审批预订
                    DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill_inter", "billstatus,applier.id",
                        new QFilter[] {new QFilter("id", "=", billId)});
                    String billstatus = (String)reqObject.get("billstatus");
                    Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(reqObject.getLong("applier.id"),
                        "1");
                    // Booking is cancelled with a tip only when noApprovaWhiteList is false for
                    // the applier and the status is not "E"; either one alone lets the click reach
                    // click(), which opens the booking view.
                    if (!isNoApprovabook && !"E".equals(billstatus)) {
                        evt.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("出差申请单状态为审批通过才可以预订。", "TripReqBillBookList_2",
                            "fi-er-formplugin", new Object[0]));
                    }
                    break;
                case "reimburse":
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        if (listSelectedRowCollection.size() > 0) {
            Long billId = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
            switch (key) {
                case "book":
                    // The bill's business section info is passed as custom parameters to the
                    // booking view, opened with this plugin's name.
                    Map<String, Object> custParaMap = TripCommonUtil.getBusinessSectionInfo("er_tripreqbill_inter", billId);
                    TripCommonUtil.showTripBookView(this.getView(), billId, custParaMap,
                        this.getPluginName());

                    break;
                case "button_more":
                    // 获取申请人和状态
                    DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill_inter", "billstatus,applier.id",
                        new QFilter[] {new QFilter("id", "=", billId)});
                    String billstatus = (String)reqObject.get("billstatus");

                    Map<String, Object> para = new HashMap<>();
                    para.put("formId", "er_tripreim_btnmore");
                    MobileFormShowParameter showParameter =
                        (MobileFormShowParameter)FormShowParameter.createFormShowParameter(para);
                    // The more-actions form opens as a modal docked at the bottom, carrying the
                    // form id, bill id and stored status; the callback's action id equals the form
                    // id so closedCallBack can recognize it.
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setPosition(MobileFormPosition.Bottom);
                    Map<String, Object> cusParams = new HashMap<>(6);
                    cusParams.put("formId", "er_tripreqbill_inter");
                    cusParams.put("billId", billId);
                    cusParams.put("billstatus", billstatus);
                    showParameter.setCustomParams(cusParams);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "er_tripreim_btnmore");
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("er_tripreim_btnmore".equals(actionId)) {
            Map<String, Object> customParams = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // 弹窗未选按钮直接关闭时无返回数据
            if (customParams == null || customParams.get("buttonKey") == null) {
                return;
            }
            String buttonKey = (String)customParams.get("buttonKey");
            // Only btn_change is acted on, by invoking the intertripchange operation on this list
            // view; other keys do nothing.
            switch (buttonKey) {
                case "btn_change":
                    this.getView().invokeOperation("intertripchange");
                    break;
                default:
                    break;
            }
        }

    }
}
