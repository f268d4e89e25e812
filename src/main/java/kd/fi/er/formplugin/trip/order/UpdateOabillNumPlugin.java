/*
 * Dialog that replaces the application bill number (oabillnum) on a travel order and copies the
 * new number to the order's linked records. The opener passes billtype, billid and the current
 * oabillnum. afterCreateNewData puts them into the model, and the btnok click reads them back from
 * the data entity. The click checks the new number, finds a request bill with that number, updates
 * the linked entities, then saves the order in a transaction. It then writes an operation log and
 * returns a map to the parent. The map's "result" is false only when the save fails; errors in the
 * linked updates or in logging are only logged.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 更新申请单号插件
 */
public class UpdateOabillNumPlugin extends AbstractFormPlugin {

    /**
     * Receives the errors that click catches and does not pass on: failed linked updates and
     * failed operation logging.
     */
    private final static Log logger = LogFactory.getLog(UpdateOabillNumPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the OK button.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // The opener fills these custom params; billid must arrive as a Long, or the cast below
        // throws ClassCastException.
        Map<String, Object> map = view.getFormShowParameter().getCustomParams();
        String billType = (String) map.get("billtype");
        Long billId = (Long) map.get("billid");
        String oabillnum = (String) map.get("oabillnum");

        // click reads these values back through getDataEntity, so they must be in the model before
        // the user presses OK.
        model.setValue("billType", billType);
        model.setValue("billId", billId);
        model.setValue("oabillnum", oabillnum);

    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            // Only the OK button runs the update; clicks from other buttons fall through and do
            // nothing.
            if ("btnok".equals(((Button) evt.getSource()).getKey())) {
                IFormView view = this.getView();
                IDataModel model = view.getModel();
                DynamicObject dataEntity = model.getDataEntity(true);

                String newBillNo = dataEntity.getString("oabillnumupdate");
                // The previous number is used only in the operation log text, as the "before"
                // value.
                String oldBillNo = dataEntity.getString("oabillnum");

                // A null, empty or whitespace-only number stops here with a tip, and nothing is
                // loaded or changed.
                if (StringUtils.isBlank(newBillNo)) {
                    view.showTipNotification(ResManager
                            .loadKDString("请录入“修改后申请单号”。", "UpdateOabillNumPlguin_0",
                                    "fi-er-formplugin", new Object[0]));
                    return;
                }

                Long id = dataEntity.getLong("billid");
                String billtype = dataEntity.getString("billtype");
                // Loads the full order from the entity named by billtype, so the later save writes
                // back to that same entity.
                DynamicObject row = BusinessDataServiceHelper.loadSingle(id, billtype);

                String oabillformid = row.getString("oabillformid");
                QFilter[] qFilters = new QFilter[]{new QFilter("billno", "=", newBillNo)};
                DynamicObject reqBill = null;
                // The request bill is looked up in a fixed order: first the form stored in
                // oabillformid if that field is not blank, then er_tripreqbill, then
                // er_tripreqbill_inter, and the first match wins. For example, if oabillformid is
                // blank and the number exists only as an international request, the lookup in
                // er_tripreqbill returns null and the lookup in er_tripreqbill_inter finds it.
                if (StringUtils.isNotBlank(oabillformid)) {
                    // 申请单号存在,则根据oabillformid找申请单，有可能差旅申请单是普通的
                    reqBill = BusinessDataServiceHelper.loadSingle(oabillformid, qFilters);
                }
                String formid = "er_tripreqbill";
                if (reqBill == null)
                    reqBill = BusinessDataServiceHelper.loadSingle(formid, qFilters);
                if (reqBill == null) {
                    formid = "er_tripreqbill_inter";
                    reqBill = BusinessDataServiceHelper.loadSingle(formid, qFilters);
                }

                // If no form holds the number, the dialog stays open with a tip and the order is
                // not changed.
                if (reqBill == null) {
                    view.showTipNotification(ResManager
                            .loadKDString("申请单号不存在。", "UpdateOabillNumPlguin_1", "fi-er-formplugin",
                                    new Object[0]));
                    return;
                }


                // 保存申请单号
                row.set("oabillnum", newBillNo);
                // Each flag checks that the oabillnum property exists on that entity, so
                // updateBills only runs against entities that have the field.
                String relatedEntityId = BatchEditUtil.returnRelatedEntityId(billtype);
                boolean isAllOrderField = BatchEditUtil.checkPropIsExist("oabillnum", "er_allorderbill");
                boolean isAllCheckingField = BatchEditUtil.checkPropIsExist("oabillnum", "er_allcheckingbill");
                boolean isOrderField = BatchEditUtil.checkPropIsExist("oabillnum", relatedEntityId);

                // Starts as success; only a failed save below sets it to false.
                Map<String, Object> map = new HashMap<>(2);
                map.put("result", true);
                // 查询条件是订单号
                QFilter qFilter = new QFilter("ordernum", "in", row.getString("ordernum"));
                try {
                    // 全链路单据
                    if (isAllCheckingField) {
                        BatchEditUtil.updateBills("er_allcheckingbill", "oabillnum", newBillNo, qFilter);
                    }

                    // 关联单据
                    if (isOrderField) {
                        BatchEditUtil.updateBills(relatedEntityId, "oabillnum", newBillNo, qFilter);
                    }

                    // 全部订单单据
                    if (isAllOrderField) {
                        // er_allorderbill rows are keyed by the order's id, turned into a string,
                        // not by its ordernum.
                        QFilter allOrderFilter = new QFilter("orderid", "=", String.valueOf(id));
                        BatchEditUtil.updateBills("er_allorderbill", "oabillnum", newBillNo, allOrderFilter);
                    }

                    // 获取差旅申请单id
                    if (reqBill != null) {
                        // Links the order to the request bill found above. Storing that bill's
                        // entity name in oabillformid makes the next lookup for this order try
                        // that form first.
                        BatchEditUtil.getTripId(row, reqBill);
                        row.set("oabillformid", reqBill.getDataEntityType().getName());
                    }

                } catch (Exception ex) {
                    logger.error("更新相关联数据报错:", ex);
                }

                // 保存单据
                try (TXHandle txHandle = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{row});
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        map.put("result", false);
                    }
                } catch (Exception ex) {
                    map.put("result", false);
                }

                try {
                    // The log entry is keyed by the order's ordernum and records the field name,
                    // the old value and the new value, under the current request's org.
                    long orgId = RequestContext.get().getOrgId();
                    String billNoDisplay = ResManager.loadKDString("申请单号", "UpdateOabillNumPlguin_5",
                            "fi-er-formplugin", new Object[0]);
                    MultiLangEnumBridge msg = new MultiLangEnumBridge(String.format(
                            "单据%1$s，修改字段：%2$s，修改前：%3$s，修改后：%4$s。",
                            row.getString("ordernum"), billNoDisplay, oldBillNo, newBillNo),
                            "OrderBillListForEM_18", "fi-er-formplugin");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("更新申请单号",
                            "UpdateOabillNumPlguin_4", "fi-er-formplugin");

                    OpLogAppInfo opLogAppInfo = OperationLogUtil
                            .recordLogInfo(row.getString("ordernum"), msg, orgId, "updatebillno", opName, view);
                    ILogService logService = ServiceFactory.getService(ILogService.class);
                    logService.addBatchLog(Collections.singletonList(opLogAppInfo));
                } catch (Exception ex) {
                    logger.error("记录操作日志报错:", ex);
                }
                // The parent always receives the map, whether the save worked or not. It reads
                // "result" to see whether it did.
                view.returnDataToParent(map);
                view.close();
            }
        }
    }
}
