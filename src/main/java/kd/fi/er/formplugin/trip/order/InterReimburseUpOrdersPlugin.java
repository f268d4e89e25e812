/*
 * Fills the "entryentity" selection grid with trip orders and returns the rows the user picks to
 * the form that opened it. On new data, searchOrder clears the grid and builds an order list in
 * one of two ways: in view mode, listViewOrder loads orders by the bill numbers passed in;
 * otherwise, TripNotReimbursedOrderUtil queries not-yet-reimbursed orders, which are then
 * filtered. The list is sorted newest first and written row by row by setEntryValue. Every step
 * reads the opener's custom parameters afresh. In view mode, afterBindData also hides the confirm
 * button and the row checkboxes. Clicking confirm hands the selected rows back to the parent and
 * closes the view.
 */
package kd.fi.er.formplugin.trip.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class InterReimburseUpOrdersPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only ones handled in click; any other key falls through its
        // switch and does nothing.
        this.addClickListeners("bar_confirm","bar_close","close");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // View mode means "opttype" equals "view". searchOrder tests the same condition, so the
        // two checks must be changed together.
        if (null != customParam.get("opttype") && "view".equals(customParam.get("opttype").toString())){
            this.getView().setVisible(false,"bar_confirm");
            Map<String,Object> map = new HashMap<>();
            // Turns off the grid's selection checkboxes. Together with the hidden confirm button,
            // this makes the view mode display-only.
            map.put("selchexkbox",false);

            this.getView().updateControlMetadata("entryentity",map);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null value means no extra search text is passed to the not-reimbursed order query.
        searchOrder(null);
    }

    private void searchOrder(String value) {
        // Clears the old rows first. setEntryValue appends rows with batchCreateNewEntryRow but
        // writes to indices 0 to n-1, which only lines up with an empty grid.
        int size = getModel().getEntryEntity("entryentity").size();
        if (size>0) {
            getModel().deleteEntryData("entryentity");
        }

        Map<String,Object> customParam = getView().getFormShowParameter().getCustomParams();

        List<DynamicObject> orderList = new ArrayList<DynamicObject>();

        if (null != customParam.get("opttype") && "view".equals(customParam.get("opttype").toString())){
            // The parameter is serialised and re-parsed so that any list form of "billnos" becomes
            // a JSONArray. If it is missing or empty, the grid stays empty.
            JSONArray billNos = JSONArray.parseArray(JSONObject.toJSONString(customParam.get("billnos")));

            if (null == billNos || billNos.isEmpty()) return;

            listViewOrder(orderList, billNos);

        }else {
            // In this branch "existOrderNums" must be a JSONArray when present; toArray is called on
            // it for the query.
            JSONArray existOrderNums = (JSONArray) customParam.get("existOrderNums");
            Long applier = ErCommonUtils.getPk(customParam.get("applier"));
            Long creator = ErCommonUtils.getPk(customParam.get("creator"));
            Object[] tripUsers = null;
            if (customParam.get("tripUsers") != null) {
                tripUsers = ((JSONArray) customParam.get("tripUsers")).toArray();
            }

            JSONArray reqbillIds = (JSONArray) customParam.get("reqbillIds");
            // When "onlychoosetriporder" is "1", orders must belong to given requisitions. With no
            // reqbillIds, the method stops before querying and the grid stays empty.
            if ("1".equals(customParam.get("onlychoosetriporder"))
                    && (reqbillIds == null || reqbillIds.size() == 0)) {
                return;
            }

            // This override comes after the check above, so that check always uses the original
            // "reqbillIds" and never "relateReqBillIds".
            if (customParam.get("relateReqBillIds") != null) {
                reqbillIds = (JSONArray) customParam.get("relateReqBillIds");
            }
            Long companyId = ErCommonUtils.getPk(customParam.get("companyId"));
            // A missing company is passed to the query as 0 rather than null.
            companyId = companyId == null ? Long.valueOf(0L) : companyId;
            orderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums == null ? null : existOrderNums.toArray(), reqbillIds == null ? null : reqbillIds.toArray(), companyId, value, creator);
            // Filters run in this order: unavailable orders are dropped, then orders whose
            // operationtype is not in the optional whitelist, then orders without a currency,
            // because setEntryValue writes the currency into each row.
            orderList.removeIf(m -> !TripNotReimbursedOrderUtil.checkAvailableOrder(m));

            if (null != customParam.get("operationTypes")){
                JSONArray operationTypes = (JSONArray) (JSONArray) customParam.get("operationTypes");
                orderList.removeIf(m -> !operationTypes.contains(m.getString("operationtype")));
            }

            orderList.removeIf(m -> m.getDynamicObject("currency") == null);
        }

        if (orderList.isEmpty()) {
            return;
        }
        // Sorts by orderdate, descending. A null date is replaced by 1900-01-01 so it sorts last;
        // for example, order dates day 2, missing and day 5 end up as day 5, day 2, missing.
        orderList.sort((e1, e2) -> ObjectUtils
                .defaultIfNull(e2.getDate("orderdate"), TripCommonUtil.convertToDate("1900-01-01 00:00:00"))
                .compareTo(ObjectUtils.defaultIfNull(e1.getDate("orderdate"), TripCommonUtil.convertToDate("1900-01-01 00:00:00"))));
        setEntryValue(orderList);

    }

    /**
     * Creates one grid row per order, then fills row i from order i. Which source fields are used
     * depends on the order's entity type name.
     */
    private void setEntryValue(List<DynamicObject> orderList) {

        this.getView().getModel().batchCreateNewEntryRow("entryentity", orderList.size());
        IDataModel model = getModel();
        for (int i = 0; i < orderList.size(); i++) {
            DynamicObject dynamicObject = orderList.get(i);
            String type = dynamicObject.getDataEntityType().getName();
            Object from = null;
            Object to = null;
            Date beginTime = null;
            Date endTime = null;
            Object travelName = null;
            String orderStatus = null;
            // Entity types not listed here leave from, to and both times null. Vehicle orders have
            // no end time, and hotel and meal orders have no departure place.
            switch (type) {
                case "er_planebill":
                    from = dynamicObject.getString("fromcityname");
                    to = dynamicObject.getString("tocityname");
                    beginTime = dynamicObject.getDate("takeofftime");
                    endTime = dynamicObject.getDate("landingtime");
                    travelName = dynamicObject.getString("travelername");
                    break;
                case "er_hotelbill":
                    to = dynamicObject.getString("cityname");
                    beginTime = dynamicObject.getDate("checkindate");
                    endTime = dynamicObject.getDate("checkoutdate");
                    travelName = dynamicObject.getString("travelername");
                    break;
                case "er_trainbill":
                    from = dynamicObject.getString("departcity");
                    to = dynamicObject.getString("arrivecity");
                    beginTime = dynamicObject.getDate("departtime");
                    endTime = dynamicObject.getDate("arrivetime");
                    travelName = dynamicObject.getString("passegername");
                    break;
                case "er_vehiclebill":
                    from = dynamicObject.getString("departaddress");
                    to = dynamicObject.getString("arriveaddress");
                    beginTime = dynamicObject.getDate("usetime");
                    travelName = dynamicObject.getString("passegername");
                    break;
                case "er_mealbill":
                    to = dynamicObject.getString("mealcityname");
                    travelName = dynamicObject.getString("bookedname");
                    endTime = dynamicObject.getDate("mealtime");
                    // On the er_travel_up_mobileorder form only, the meal city and time are also
                    // written into the dedicated meal columns.
                    if ("er_travel_up_mobileorder".equals(getView().getEntityId())){
                        model.setValue("mealcityname",to,i);
                        model.setValue("mealtime",endTime,i);
                    }


                    break;
            }
            // The status is prefixed with the entity type; for example, type "er_planebill" with
            // status S gives "er_planebill_S". An empty status leaves the column null.
            if(StringUtils.isNotEmpty(dynamicObject.getString("orderstatus"))){
                orderStatus = type + "_" + dynamicObject.getString("orderstatus");
            }

            model.setValue("from", from, i);
            model.setValue("currency", dynamicObject.get("currency"), i);
            model.setValue("to", to, i);
            // Times are stored as text formatted by TripCommonUtil.DateToStr, while orderdate is
            // stored as a date.
            model.setValue("begintime", TripCommonUtil.DateToStr(beginTime), i);
            model.setValue("endtime", TripCommonUtil.DateToStr(endTime), i);
            model.setValue("travelname", travelName, i);
            model.setValue("totalamount", dynamicObject.getString("totalamount"), i);
            model.setValue("orderdate", dynamicObject.getDate("orderdate"), i);
            model.setValue("type", type, i);
            model.setValue("orderstatus", orderStatus, i);
            // Together with "type", the primary key lets the parent form find the source order of
            // each returned row.
            model.setValue("id", dynamicObject.getPkValue(), i);
            model.setValue("operationtype",dynamicObject.getString("operationtype"),i);
            model.setValue("currency",dynamicObject.get("currency"),i);
        }
    }

    /**
     * For each of the five order entities, queries the primary keys whose oabillnum is in billNos
     * and loads the full objects. They are appended in a fixed order, but searchOrder re-sorts
     * them by date afterwards.
     */
    private void listViewOrder(List<DynamicObject> orderList, JSONArray billNos) {
        QFilter orderFilter = new QFilter("oabillnum", "in", billNos.toArray());
        List<Object> planeBillIds = QueryServiceHelper.queryPrimaryKeys("er_planebill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType planeType = EntityMetadataCache.getDataEntityType("er_planebill");
        DynamicObject[] planeBills = BusinessDataServiceHelper.load(planeBillIds.toArray(), planeType);

        List<Object> trainBillIds = QueryServiceHelper.queryPrimaryKeys("er_trainbill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType trainType = EntityMetadataCache.getDataEntityType("er_trainbill");
        DynamicObject[] trainBills = BusinessDataServiceHelper.load(trainBillIds.toArray(),  trainType);

        List<Object> hotelBillIds = QueryServiceHelper.queryPrimaryKeys("er_hotelbill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType hotelType = EntityMetadataCache.getDataEntityType("er_hotelbill");
        DynamicObject[] hotelBills = BusinessDataServiceHelper.load(hotelBillIds.toArray(), hotelType);

        List<Object> carBillIds = QueryServiceHelper.queryPrimaryKeys("er_vehiclebill",new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType carType = EntityMetadataCache.getDataEntityType("er_vehiclebill");
        DynamicObject[] carBills = BusinessDataServiceHelper.load(carBillIds.toArray(), carType);

        List<Object> mealBillIds = QueryServiceHelper.queryPrimaryKeys("er_mealbill",new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType mealType = EntityMetadataCache.getDataEntityType("er_mealbill");
        DynamicObject[] mealBills = BusinessDataServiceHelper.load(mealBillIds.toArray(),  mealType);
        // 合并订单数据
        orderList.addAll(Arrays.stream(planeBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(trainBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(hotelBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(carBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(mealBills).collect(Collectors.toList()));

        // 如果传入了已有订单号，把尚未加入的订单追加到数据中
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        // In view mode, "existOrderNums" is read as a JSONObject keyed by form id, and only when
        // the opener is a trip reimbursement form.
        if (customParam.containsKey("entityId") && customParam.containsKey("existOrderNums")) {

            String entityId = customParam.get("entityId").toString();
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) ||
                    "er_tripreimbill_grid".equals(entityId) || "er_layout_tripreimburse".equals(entityId)) {
                JSONObject orderNumMap = (JSONObject) customParam.get("existOrderNums");
                // Returning here keeps the orders already added above.
                if (orderNumMap.isEmpty()) {
                    return;
                }
                for (String formId: orderNumMap.keySet()) {
                    JSONArray orderNums = orderNumMap.getJSONArray(formId);
                    // Drops order numbers that are already in the list, so the same order is not
                    // loaded twice. The set of loaded ordernum values is rebuilt for each number
                    // that is checked.
                    orderNums.removeIf(orderNum -> orderList.stream().map(obj -> obj.getString("ordernum")).collect(Collectors.toSet()).contains(orderNum));
                    if (!orderNums.isEmpty()) {
                        QFilter qFilter = new QFilter("ordernum", "in", orderNums);
                        // The remaining numbers are loaded from the entity named by the map key,
                        // matched on ordernum.
                        List<Object> orderBillIds = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[]{qFilter}, null, -1);
                        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
                        DynamicObject[] existBills = BusinessDataServiceHelper.load(orderBillIds.toArray(),  type);
                        orderList.addAll(Arrays.stream(existBills).collect(Collectors.toList()));
                    }
                }
            }

        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Selected rows are read on every click, including the close clicks.
        int[] rows = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();

        switch (key){
            case "bar_confirm":
                // With no selection, the view closes without returning any data.
                if (rows.length > 0){
                    List<DynamicObject> list = new ArrayList<DynamicObject>(rows.length);
                    // Selected row indices are used directly as positions in the entry collection.
                    DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    if (dynamicObjects != null && dynamicObjects.size()> 0){
                        for (int i :rows){
                            list.add(dynamicObjects.get(i));
                        }
                    }
                    Map<String,Object> map = new HashMap<>(2);
                    map.put("entryentity",list);
                    // The parent receives a map whose "entryentity" key holds the selected row
                    // objects.
                    this.getView().returnDataToParent(map);
                }
                this.getView().close();
                break;
            case "bar_close":
            case "close":
                this.getView().close();
                break;

        }

    }
}
