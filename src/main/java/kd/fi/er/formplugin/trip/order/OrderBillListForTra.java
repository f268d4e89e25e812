/*
 * List plugin for trip order bills that builds on OrderBillList. It hides orders whose total still
 * equals the initial placeholder amount, shortens three-part entity ids, and returns true from the
 * right check. It also handles the "updatebillno" operation: it checks that exactly one row is
 * selected and reloads that row's OA fields. It rejects rows with no oabillformid and rows already
 * in a reimbursement, then opens the modal "er_update_billno" form. When that form closes,
 * closedCallBack reads its "result" to show success and refresh the list, or to show failure.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

import org.apache.commons.lang.StringUtils;

public class OrderBillListForTra extends OrderBillList {

    /***
     * 过滤掉总金额为初始占位金额的订单
     * @param e SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter is appended to the event's existing list, so filters set elsewhere still
        // apply.
        e.getQFilters().add(new QFilter("totalamount", "!=", ConvertUtil.getOrderAmountInit()));
    }

    /**
     * Splits on "_"; for example "a_b_c" becomes "a_c", while ids with two or four parts, such as
     * "er_planebill", are returned unchanged.
     */
    @Override
    public String getEntity(String entity) {
        // 实体标识为三段时去掉中间一段
        if (entity.split("_").length == 3) {
            entity = entity.split("_")[0] + "_" + entity.split("_")[2];
        }
        return entity;
    }

    /**
     * Replaces the parent's right check with a constant true.
     */
    @Override
    protected boolean getHasRight() {
        return true;
    }

    /**
     * 操作后
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only "updatebillno" is handled here; any other operation key does nothing in this
        // method.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("updatebillno".equalsIgnoreCase(itemKey)) {
            IListView listView = (IListView) this.getView();

            // Exactly one row is required: an empty selection and a multiple selection each show a
            // message and stop before any query.
            if (listView.getSelectedRows().isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "OrderBillListForEM_5", "fi-er-formplugin"));

                return;
            }

            if (listView.getSelectedRows().size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "OrderBillListForEM_1", "fi-er-formplugin"));
                return;
            }

            ListSelectedRow selectedRow = listView.getSelectedRows().get(0);
            // Reloads the selected row by primary key from the list's own entity, so fields the
            // list may not show (oabillformid, isreimburse, reimbursenum) are available for the
            // checks below.
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", selectedRow.getPrimaryKeyValue())};
            DynamicObject row = QueryServiceHelper.queryOne(listView.getListModel().getEntityId(), "id, oabillnum,ordernum,isreimburse,oabillformid,reimbursenum", qFilters);

            if (StringUtils.isEmpty(row.getString("oabillformid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据有误，请检查数据。", "UpdateOabillNumPlguin_6", "fi-er-formplugin"));

                return;
            }

            // Either the isreimburse flag or a non-blank reimbursenum counts as already
            // reimbursed, and either one blocks editing.
            if (row.getBoolean("isreimburse") || StringUtils.isNotBlank(row.getString("reimbursenum"))) {
                this.getView().showTipNotification(ResManager.loadKDString("订单已携带到报销单中报销，不允许修改。", "UpdateOabillNumPlguin_3", "fi-er-formplugin"));

                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("er_update_billno");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> map = new HashMap<>(2);
            map.put("billtype", listView.getListModel().getEntityId());
            map.put("billid", row.getLong("id"));
            map.put("oabillnum", row.getString("oabillnum"));
            fsp.setCustomParams(map);
            // The callback action id is the form id "er_update_billno", which is the id
            // closedCallBack matches on.
            fsp.setCloseCallBack(new CloseCallBack(this, fsp.getFormId()));

            this.getView().showForm(fsp);
        }
    }

    /**
     * 修改单号-关闭回调
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent callback runs first, so callbacks it handles still work.
        super.closedCallBack(closedCallBackEvent);
        if ("er_update_billno".equals(closedCallBackEvent.getActionId())) {
            IFormView view = this.getView();
            Object data = closedCallBackEvent.getReturnData();

            // Success needs a Map whose non-null "result" parses as true ("true" in any case). Any
            // other non-null result is a failure. Data that is not a Map, or has no "result",
            // shows nothing.
            if (data instanceof Map && ((Map<?, ?>) data).get("result") != null && Boolean.parseBoolean(((Map<?, ?>) data).get("result").toString())) {
                view.showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2", "fi-er-formplugin"));
                view.invokeOperation("refresh");
            } else if (data instanceof Map && ((Map<?, ?>) data).get("result") != null) {
                view.showErrorNotification(ResManager.loadKDString("修改失败。", "UpdateOabillNumPlguin_2", "fi-er-formplugin"));
            }
        }
    }
}
