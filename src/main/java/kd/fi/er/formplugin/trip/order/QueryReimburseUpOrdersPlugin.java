/*
 * Dialog plugin that lists plane, train, hotel, vehicle and meal orders so the user can pick some
 * to bring into a reimbursement. searchOrder runs after new data is created and on every mobile
 * search text change. It clears the entry and rebuilds it. In "view" mode it loads orders by bill
 * numbers and already-carried order numbers through listViewOrder. Otherwise it asks
 * TripNotReimbursedOrderUtil for unreimbursed orders and filters them. Every input comes from the
 * custom params the opener sets. The results are sorted newest first and written to "entryentity"
 * by setEntryValue, which maps each order type's own fields onto shared columns. On confirm, the
 * selected entry rows go back to the parent.
 */
package kd.fi.er.formplugin.trip.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查询差旅订单关联
 */
public class QueryReimburseUpOrdersPlugin extends AbstractFormPlugin implements MobileSearchTextChangeListener {

    @Override
    public void initialize() {
        super.initialize();
        // The listener is added only when the form has a "mobilesearchap" control; its text
        // changes then reach click(MobileSearchTextChangeEvent).
        MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
        if (mobileSearch != null) {
            // 添加移动查询文本变化事件监听器
            mobileSearch.addMobileSearchTextChangeListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar keys must be registered here for click(EventObject) to receive them.
        this.addClickListeners(new String[]{"bar_confirm", "bar_close"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // In view mode the close button is hidden, and the entry's selection checkbox is turned
        // off through a metadata update. Confirm then finds no selected rows and only closes the
        // dialog.
        if (null != customParam.get("opttype") && "view".equals(customParam.get("opttype").toString())) {
            this.getView().setVisible(false, "bar_close");
            // 查看模式隐藏选框
            Map<String, Object> map = new HashMap<>();
            map.put("selchexkbox", false);
            this.getView().updateControlMetadata("entryentity", map);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Initial load with no search text.
        this.searchOrder(null);
    }

    /**
     * 查询可选订单并填充分录
     *
     * @param value 移动搜索文本值
     */
    private void searchOrder(String value) {
        // Existing rows are deleted first, so each search replaces the entry instead of adding to
        // it.
        int size = this.getModel().getEntryEntity("entryentity").size();
        if (size > 0) {
            getModel().deleteEntryData("entryentity");
        }
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        List<DynamicObject> orderList = new ArrayList<>();
        // In view mode "billnos" holds bill numbers and "existOrderNums" is a map keyed by form
        // id. When both are empty the entry stays empty.
        if (null != customParam.get("opttype") && "view".equals(customParam.get("opttype").toString())) {
            JSONArray billNos = JSONArray.parseArray(JSONObject.toJSONString(customParam.get("billnos")));
            Object existOrderNums = customParam.get("existOrderNums");
            if ((null == billNos || billNos.isEmpty()) && (existOrderNums == null || ((Map<?, ?>) existOrderNums).isEmpty())) {
                return;
            }
            // A null billNos is replaced by an empty array, so listViewOrder still adds the
            // carried orders.
            this.listViewOrder(orderList, (null == billNos ? new JSONArray() : billNos));
        } else {
            // In select mode "existOrderNums", "tripUsers" and "reqbillIds" are read as JSON
            // arrays. applier, creator and companyId are turned into primary keys by
            // ErCommonUtils.getPk.
            JSONArray existOrderNums = (JSONArray) customParam.get("existOrderNums");
            Long applier = ErCommonUtils.getPk(customParam.get("applier"));
            Long creator = ErCommonUtils.getPk(customParam.get("creator"));
            Object[] tripUsers = null;
            if (customParam.get("tripUsers") != null) {
                tripUsers = ((JSONArray) customParam.get("tripUsers")).toArray();
            }
            JSONArray reqbillIds = (JSONArray) customParam.get("reqbillIds");
            // onlychoosetriporder（只可选择差旅申请携带订单）为"1"时，如果申请单列表为空则不查询
            if ("1".equals(customParam.get("onlychoosetriporder")) && (reqbillIds == null || reqbillIds.size() == 0)) {
                return;
            }
            if (customParam.get("relateReqBillIds") != null) {
                // 存在关联申请单时改用关联申请单集合
                reqbillIds = (JSONArray) customParam.get("relateReqBillIds");
            }
            Long companyId = ErCommonUtils.getPk(customParam.get("companyId"));
            // The card-grid case applies only when the opener's formId is
            // "er_tripreimburse_cardgrid"; it adds an early exit here and a currency filter below.
            boolean isCardGrid = customParam.get("formId") != null && "er_tripreimburse_cardgrid".equals(customParam.get("formId").toString());
            // 卡片网格下operationTypes（操作类型）和selectRows都为null时不查询
            if (isCardGrid && null == customParam.get("operationTypes") && customParam.get("selectRows") == null) {
                return;
            }
            // A missing company becomes 0L before the query.
            companyId = companyId == null ? 0L : companyId;
            // The search text is passed to the query, so mobile searches narrow the result on the
            // query side.
            orderList = TripNotReimbursedOrderUtil.
                    queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums == null ? null : existOrderNums.toArray(),
                            reqbillIds == null ? null : reqbillIds.toArray(), companyId, value, creator);
            // Orders that checkAvailableOrder rejects are dropped before any other filtering.
            orderList.removeIf(m -> !TripNotReimbursedOrderUtil.checkAvailableOrder(m));
            // operationTypes（操作类型）不为null时进行过滤
            if (null != customParam.get("operationTypes")) {
                JSONArray operationTypes = (JSONArray) (JSONArray) customParam.get("operationTypes");
                // Keeps only orders whose "operationtype" string is in the given list; an order
                // with a type not in the list is removed.
                orderList.removeIf(m -> !operationTypes.contains(m.getString("operationtype")));
            }
            if (isCardGrid) {
                // The card grid drops orders that have no currency.
                orderList.removeIf(m -> m.getDynamicObject("currency") == null);
            }
        }
        if (orderList.isEmpty()) {
            return;
        }
        // 根据下单日期倒序排列
        orderList.sort((e1, e2) -> ((Date) ObjectUtils.defaultIfNull(e2.getDate("orderdate"),
                TripCommonUtil.convertToDate("1900-01-01 00:00:00")))
                .compareTo((Date) ObjectUtils.defaultIfNull(e1.getDate("orderdate"),
                        TripCommonUtil.convertToDate("1900-01-01 00:00:00"))));
        this.setEntryValue(orderList);
    }

    /**
     * 实体赋值
     *
     * @param orderList 预约单实体动态对象集合
     */
    private void setEntryValue(List<DynamicObject> orderList) {
        // All rows are created up front, so row index i in the loop below matches the index in
        // orderList.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", orderList.size());
        IDataModel model = this.getModel();
        if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
            // On the mobile layout, the "travelname" combo options are the distinct traveller
            // names. Meal orders use bookedname, plane and hotel orders use travelername, and
            // every other type uses passegername. The Set removes duplicates, but its order is not
            // fixed.
            Set<String> set = orderList.stream()
                    .map(m -> {
                        if ("er_mealbill".equals(m.getDataEntityType().getName())) {
                            return m.getString("bookedname");
                        } else if (!"er_planebill".equals(m.getDataEntityType().getName()) && !"er_hotelbill".equals(m.getDataEntityType().getName())) {
                            return m.getString("passegername");
                        } else {
                            return m.getString("travelername");
                        }
                    }).collect(Collectors.toSet());
            List<ComboItem> list = new ArrayList<>(set.size());
            for (String s : set) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(s);
                comboItem.setCaption(new LocaleString(s));
                comboItem.setItemVisible(true);
                list.add(comboItem);
            }
            ComboEdit comboEdit = this.getControl("travelname");
            comboEdit.setComboItems(list);
        }
        for (int i = 0; i < orderList.size(); i++) {
            DynamicObject dynamicObject = orderList.get(i);
            String type = dynamicObject.getDataEntityType().getName();
            // These per-type values stay null for types that don't set them; for example, hotel
            // and meal orders have no "from".
            Object from = null, to = null;
            Object beginTime = null, endTime = null;
            Object travelName = null, status = null, ticketprice = null;
            // 订单状态
            String orderStatus = null;
            // 退改签相关金额
            BigDecimal refundamount = null, assuranceamount = null, airportprice = null, fuelprice = null,endorsementamount = null;
            CardEntry cardEntry = null;
            if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
                cardEntry = this.getView().getControl("entryentity");
            }
            // Each entity stores route, time, traveller and price under its own field names, and
            // the switch maps them onto the shared columns. Any other entity name leaves them all
            // null.
            switch (type) {
                case "er_planebill":
                    from = dynamicObject.getString("fromcityname");
                    to = dynamicObject.getString("tocityname");
                    beginTime = dynamicObject.getDate("takeofftime");
                    endTime = dynamicObject.getDate("landingtime");
                    travelName = dynamicObject.getString("travelername");
                    ticketprice = dynamicObject.get("ticketprice");
                    status = dynamicObject.get("ticketstatus");
                    refundamount = dynamicObject.getBigDecimal("refundamount");
                    assuranceamount = dynamicObject.getBigDecimal("assuranceamount");
                    airportprice = dynamicObject.getBigDecimal("airportprice");
                    fuelprice = dynamicObject.getBigDecimal("fuelprice");
                    endorsementamount = dynamicObject.getBigDecimal("endorsementamount");
                    break;
                case "er_hotelbill":
                    to = dynamicObject.getString("cityname");
                    beginTime = dynamicObject.getDate("checkindate");
                    endTime = dynamicObject.getDate("checkoutdate");
                    travelName = dynamicObject.getString("travelername");
                    ticketprice = dynamicObject.get("roomamount");
                    refundamount = dynamicObject.getBigDecimal("unbookfee");
                    break;
                case "er_trainbill":
                    from = dynamicObject.getString("departcity");
                    to = dynamicObject.getString("arrivecity");
                    beginTime = dynamicObject.getDate("departtime");
                    endTime = dynamicObject.getDate("arrivetime");
                    travelName = dynamicObject.getString("passegername");
                    ticketprice = dynamicObject.get("ticketprice");
                    refundamount = dynamicObject.getBigDecimal("refundamount");
                    assuranceamount = dynamicObject.getBigDecimal("dealamount");
                    break;
                case "er_vehiclebill":
                    from = dynamicObject.getString("departaddress");
                    to = dynamicObject.getString("arriveaddress");
                    beginTime = dynamicObject.getDate("usetime");
                    travelName = dynamicObject.getString("passegername");
                    ticketprice = dynamicObject.get("dealamount");
                    break;
                case "er_mealbill":
                    to = dynamicObject.getString("mealcityname");
                    travelName = dynamicObject.getString("bookedname");
                    // A meal's price excludes the service fee: a totalamount of 120 with a
                    // servicefee of 20 gives 100.
                    ticketprice = dynamicObject.getBigDecimal("totalamount").subtract(dynamicObject.getBigDecimal("servicefee"));
                    endTime = dynamicObject.getDate("mealtime");
                    if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
                        // Only on the mobile layout do meal rows also fill their own city and time
                        // columns.
                        model.setValue("mealcityname", to, i);
                        model.setValue("mealtime", endTime, i);
                    }
                    break;
                default:
                    break;
            }
            // The entity name is put in front of the status so that the same code in different
            // order types stays distinct, e.g. "er_planebill" + "_" + the status value.
            if (StringUtils.isNotEmpty(dynamicObject.getString("orderstatus"))) {
                orderStatus = type + "_" + dynamicObject.getString("orderstatus");
            }
            // The mobile layout writes a smaller set of columns, and totalamount is written as a
            // string there.
            if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
                model.setValue("from", from, i);
                model.setValue("to", to, i);
                model.setValue("begintime", beginTime, i);
                model.setValue("endtime", endTime, i);
                model.setValue("travelname", travelName, i);
                model.setValue("totalamount", dynamicObject.getString("totalamount"), i);
                model.setValue("orderdate", dynamicObject.getDate("orderdate"), i);
                model.setValue("type", type, i);
                model.setValue("orderstatus", orderStatus, i);
                model.setValue("id", dynamicObject.getPkValue(), i);
            } else {
                // Fields copied directly from every order type, whatever its entity.
                List<String> fields = Arrays.asList("server", "expcommitdepnum", "expcommitcomnum", "ordertype",
                        "ordernum", "parentordernum", "operationtype", "oabillnum", "orderdate", "sourcebookedid", "producttype", "totalamount", "servicefee", "bookeddept", "company", "currency");
                for (String s : fields) {
                    // A total equal to the initial placeholder amount is shown as blank. compareTo
                    // ignores scale, so the same value written with more decimal places still
                    // matches.
                    if (s.equals("totalamount") && dynamicObject.getBigDecimal(s).compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                        model.setValue(s, "", i);
                    } else {
                        model.setValue(s, dynamicObject.get(s), i);
                    }
                }
                // booknum is the number of the linked sourcebookedid object, or an empty string
                // when there is no link.
                model.setValue("booknum", (dynamicObject.getDynamicObject("sourcebookedid") == null ? "" : dynamicObject.getDynamicObject("sourcebookedid").getString("number")), i);
                model.setValue("id", ErCommonUtils.getPk(dynamicObject), i);
                model.setValue("from", from, i);
                model.setValue("to", to, i);
                model.setValue("begintime", beginTime, i);
                model.setValue("endtime", endTime, i);
                model.setValue("travelname", travelName, i);
                model.setValue("ticketprice", ticketprice, i);
                model.setValue("status", status, i);
                model.setValue("type", type, i);
                model.setValue("orderstatus", orderStatus, i);
                // The refund and fee columns are written only when the order type supplied a
                // value, so other types keep the row's default.
                if (null != refundamount) {
                    model.setValue("refundamount", refundamount, i);
                }
                if (null != assuranceamount) {
                    model.setValue("assuranceamount", assuranceamount, i);
                }
                if (null != airportprice) {
                    model.setValue("airportprice", airportprice, i);
                }
                if (null != fuelprice) {
                    model.setValue("fuelprice", fuelprice, i);
                }
                if (null != endorsementamount) {
                    model.setValue("endorsementamount", endorsementamount, i);
                }
            }
        }
    }

    /**
     * 按单据编号及已携带订单编码查询订单
     *
     * @param orderList  查询结果订单集合
     * @param billNos    单据编号集合
     */
    private void listViewOrder(List<DynamicObject> orderList, JSONArray billNos) {
        if (billNos != null && !billNos.isEmpty()) {
            // 按单据编号依次查询机票、火车、酒店、用车、用餐订单
            QFilter orderFilter = new QFilter("oabillnum", "in", billNos.toArray());
            List<Object> planeBillIds = QueryServiceHelper.queryPrimaryKeys("er_planebill", new QFilter[]{orderFilter}, null, -1);
            DynamicObjectType planeType = EntityMetadataCache.getDataEntityType("er_planebill");
            DynamicObject[] planeBills = BusinessDataServiceHelper.load(planeBillIds.toArray(), planeType);

            List<Object> trainBillIds = QueryServiceHelper.queryPrimaryKeys("er_trainbill", new QFilter[]{orderFilter}, null, -1);
            DynamicObjectType trainType = EntityMetadataCache.getDataEntityType("er_trainbill");
            DynamicObject[] trainBills = BusinessDataServiceHelper.load(trainBillIds.toArray(), trainType);

            List<Object> hotelBillIds = QueryServiceHelper.queryPrimaryKeys("er_hotelbill", new QFilter[]{orderFilter}, null, -1);
            DynamicObjectType hotelType = EntityMetadataCache.getDataEntityType("er_hotelbill");
            DynamicObject[] hotelBills = BusinessDataServiceHelper.load(hotelBillIds.toArray(), hotelType);

            List<Object> carBillIds = QueryServiceHelper.queryPrimaryKeys("er_vehiclebill", new QFilter[]{orderFilter}, null, -1);
            DynamicObjectType carType = EntityMetadataCache.getDataEntityType("er_vehiclebill");
            DynamicObject[] carBills = BusinessDataServiceHelper.load(carBillIds.toArray(), carType);

            List<Object> mealBillIds = QueryServiceHelper.queryPrimaryKeys("er_mealbill", new QFilter[]{orderFilter}, null, -1);
            DynamicObjectType mealType = EntityMetadataCache.getDataEntityType("er_mealbill");
            DynamicObject[] mealBills = BusinessDataServiceHelper.load(mealBillIds.toArray(), mealType);

            // Orders are appended plane, train, hotel, vehicle, meal; searchOrder re-sorts them by
            // date afterwards.
            orderList.addAll(Arrays.stream(planeBills).collect(Collectors.toList()));
            orderList.addAll(Arrays.stream(trainBills).collect(Collectors.toList()));
            orderList.addAll(Arrays.stream(hotelBills).collect(Collectors.toList()));
            orderList.addAll(Arrays.stream(carBills).collect(Collectors.toList()));
            orderList.addAll(Arrays.stream(mealBills).collect(Collectors.toList()));
        }
        // 补充已携带的订单，跳过已查到的订单编码
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // Carried orders are added only when the opener's entityId is a trip reimbursement bill
        // according to ErEntityTypeUtils, or one of the two listed layouts. Here existOrderNums
        // maps each form id to an array of order numbers.
        if (customParam.containsKey("entityId") && customParam.containsKey("existOrderNums")) {
            String entityId = customParam.get("entityId").toString();
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) || "er_tripreimbill_grid".equals(entityId)
                    || "er_layout_tripreimburse".equals(entityId)) {
                JSONObject orderNumMap = (JSONObject) customParam.get("existOrderNums");
                if (orderNumMap.isEmpty()) {
                    return;
                }
                for (String formId : orderNumMap.keySet()) {
                    JSONArray orderNums = orderNumMap.getJSONArray(formId);
                    // Numbers already in orderList are removed, matched on "ordernum", so an order
                    // found through its bill number is not loaded twice. Because orderList grows
                    // across loop passes, orders loaded for earlier form ids count too. The array
                    // is changed in place inside the custom params.
                    orderNums.removeIf(orderNum -> orderList.stream().map(obj -> obj.getString("ordernum")).collect(Collectors.toSet()).contains(orderNum));
                    if (!orderNums.isEmpty()) {
                        // The remaining numbers are loaded from the entity named by that form id
                        // key.
                        QFilter qFilter = new QFilter("ordernum", "in", orderNums);
                        List<Object> orderBillIds = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[]{qFilter}, null, -1);
                        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
                        DynamicObject[] existBills = BusinessDataServiceHelper.load(orderBillIds.toArray(), type);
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
        // Selected row indexes are read before the switch; in the confirm case they are used as
        // positions in the entry collection.
        int[] rows = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
        switch (key) {
            case "bar_confirm":
                // With rows selected, the matching entry DynamicObjects go back to the parent
                // under "entryentity". With none selected, the dialog closes without returning
                // data.
                if (rows.length > 0) {
                    List<DynamicObject> list = new ArrayList<>(rows.length);
                    DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    if (dynamicObjects != null && dynamicObjects.size() > 0) {
                        for (int i : rows) {
                            list.add(dynamicObjects.get(i));
                        }
                    }
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("entryentity", list);
                    this.getView().returnDataToParent(map);
                }
                this.getView().close();
                break;
            case "bar_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // Every text change reruns the whole search with the new text. In view mode the text is
        // not used, because listViewOrder takes only bill and order numbers.
        this.searchOrder(mobileSearchTextChangeEvent.getText());
    }


}
