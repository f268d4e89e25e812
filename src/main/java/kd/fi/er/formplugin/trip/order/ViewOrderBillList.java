/*
 * List plugin for travel bill lists that adds a view-order button. The button opens the
 * er_travel_up_order form as a floating window, filled with bill numbers and order numbers from
 * the one selected row. afterBindData hides the button when TripCommonUtil.getEnbleServer returns
 * false. beforeItemClick cancels the click unless exactly one row is selected. itemClick builds
 * the form's custom params through getReqbillnos. That single call returns the request bill
 * numbers and also fills the order-number map it is given, so both params come from one pass.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差预约单-查看列表插件
 */
public class ViewOrderBillList extends AbstractListPlugin {

    /**
     * Key of the toolbar item that afterBindData, beforeItemClick and itemClick all check.
     */
    private static final String BAR_VIEWORDER = "bar_vieworder";

    //出差预订商旅订单
    private String formId = "er_travel_up_order";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The button stays visible only when enabled service reports true; otherwise it is hidden
        // after each data bind.
        Boolean haveEnbleServer = TripCommonUtil.getEnbleServer();
        if (!haveEnbleServer) {
            this.getView().setVisible(false, BAR_VIEWORDER);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, BAR_VIEWORDER)) {
            // Primary keys are collected into a set, so a row selected twice counts once.
            // Cancelling on zero or several keys ensures itemClick and getReqbillnos can rely on
            // get(0) being the only selected row.
            Set<Object> ids = getSelectedRows().stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());
            if (ids.size() == 0 || ids.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请仅选择一条数据进行查看。",
                        "ViewOrderBillList_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the view-order key opens a form; every other item key is ignored here.
        switch (key) {
            case BAR_VIEWORDER:
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(this.formId);
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                Map<String, Object> map = showParameter.getCustomParams();
                Map<String, Set<String>> existOrderNumMap = new HashMap<>(16);
                // The list's bill form id decides which case getReqbillnos takes, and it is also
                // passed on as entityId.
                String billFormId = ((ListView) this.getView()).getBillFormId();
                // getReqbillnos fills existOrderNumMap during this call, so the same map put under
                // existOrderNums below already holds the order numbers.
                map.put("billnos", getReqbillnos(billFormId, existOrderNumMap));
                map.put("opttype", "view");

                map.put("entityId", billFormId);
                // 把报销单上已有的订单号带过去，用于查询相关联单据
                map.put("existOrderNums", existOrderNumMap);
                this.getView().showForm(showParameter);
                break;
            default:
        }
    }

    /**
     * Returns the request bill numbers for the first selected row and fills existOrderNumMap with
     * order numbers grouped by order form id. Reimbursement lists fill both, request lists fill
     * only the numbers, and any other entity returns an empty set and leaves the map empty.
     */
    private Set<String> getReqbillnos(String entityId, Map<String, Set<String>> existOrderNumMap) {
        Set<String> billnos = new HashSet<>();
        // 报销单场景
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || "er_tripreimbill_grid".equals(entityId) || "er_layout_tripreimburse".equals(entityId)) {
            Long pkValue = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", pkValue);
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreimbursebill", "id,writeoffapply.applybillno,tripentry,entryentity,entryentity.ordernum,entryentity.orderformid,entryentity.expenseitem", new QFilter[]{qFilter});
            if (null == bills) {
                return billnos;
            }
            for (DynamicObject bill : bills) {
                // 获取核销差旅申请单 源单单号
                DynamicObjectCollection writeOffApplyEntry = bill.getDynamicObjectCollection("writeoffapply");
                if (null != writeOffApplyEntry) {
                    for (DynamicObject dynamicObject : writeOffApplyEntry) {
                        String reqBillno = dynamicObject.getString("applybillno");
                        if (null != reqBillno && !reqBillno.isEmpty()) {
                            billnos.add(reqBillno);
                        }
                    }
                }
            }
            // Second pass over the same bills: order numbers sit two levels down, in the detail
            // rows of each trip entry.
            for (DynamicObject bill : bills) {
                // 获取所有出差预约单号ordernum
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
                if (tripEntry == null || tripEntry.isEmpty()) {
                    continue;
                }
                // 循环trip对象
                for (DynamicObject entry : tripEntry) {
                    DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                    if (entryentity == null || entryentity.isEmpty()) {
                        continue;
                    }

                    // 循环单据明细下面的订单号
                    for (DynamicObject dynamicObject : entryentity) {
                        String orderNum = dynamicObject.getString("ordernum");
                        String orderformid = dynamicObject.getString("orderformid");
                        // 费用类型
                        DynamicObject expenseitem = dynamicObject.getDynamicObject("expenseitem");

                        // 过滤无订单号 和 业务类型包含7的费用项目
                        if (StringUtils.isBlank(orderNum) || expenseitem.getString("operationtype").contains("7")) {
                            continue;
                        }
                        Set<String> orderNumSet = new HashSet<>(4);
                        orderNumSet.add(orderNum);

                        // 按订单表单id归集订单号
                        existOrderNumMap.merge(orderformid, orderNumSet, (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        });
                    }
                }
            }
            return billnos;
        }
        // 申请单或者企业版 申请单场景
        if (ErEntityTypeUtils.isTripReqBill(entityId)|| "er_layout_tripreqbill".equals(entityId) || "er_tripreqbill_ssc".equals(entityId)) {
            String billno = getSelectedRows().get(0).getBillNo();
            // A request row with a null or empty bill number gives an empty set, so the opened
            // form receives no bill numbers.
            if (null == billno || billno.isEmpty()) {
                return billnos;
            }
            billnos.add(billno);
            return billnos;
        }
        return billnos;
    }

}
