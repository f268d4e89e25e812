/*
 * Converts trip request bills into trip reimbursement bills during a BOTP conversion.
 * afterBuildQueryParemeter asks the conversion to load extra trip fields from the source rows.
 * afterFieldMapping then works on each target bill in turn. It may set the multi-traveler flag,
 * reduces the trip entry to a single row, and passes that row to genOrderEntrys. genOrderEntrys
 * fills the row with lines for the source requests' not-yet-reimbursed orders, using the source
 * rows' places, dates and day counts, then sets the multi-currency flag and the head amount.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * @Description 差旅申请单转差旅报销单
 */
public class TripReqLoanToTripReimburseSelectBillPlugin extends AbstractConvertPlugIn {
    /**
     * Used only to log a failure while reading an entry currency in genOrderEntrys.
     */
    private static final Log logger = LogFactory.getLog(TripReqLoanToTripReimburseSelectBillPlugin.class);

    /**
     * Runs before the source bills are queried, so fields added here are loaded with each source
     * row and appear in the field properties of the mapping event.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter( e );
        // genOrderEntrys reads from, to, startdate, enddate and tripday through getFldProperties,
        // so they have to be requested here.
        e.addSrcField("from");//出发地
        e.addSrcField("to");//目的地
        e.addSrcField("startdate");//出发时间
        e.addSrcField("enddate");//返回时间
        e.addSrcField("tripcurrency");//币别
        e.addSrcField("tripexchangerate");//汇率
        e.addSrcField("travelers");//出行人
        e.addSrcField("tripday");//出差天数
        e.addSrcField("tripreimbursetype");
    }

    /**
     * Runs once per conversion after mapping and post-processes every generated bill of the main
     * target type.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // The source rows that produced this bill, each carrying the requested source fields;
            // genOrderEntrys matches orders against them.
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            //获取报销单公司
            Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
            //报销单是否多人出行
            boolean isTravelers = targetBill.getBoolean("istravelers");
            // Only a bill not already flagged is checked. The flag is set when any referenced
            // request bill is multi-traveler and is never cleared here.
            if (!isTravelers) {
                DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("clearloanentry");
                // Collects request bill ids from the loanbillid column, skipping blanks; for
                // example "101", "" and "101" give {101}.
                Set<Long> idSet = entry.stream().map(row -> row.getString("loanbillid")).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toSet());
                //上游申请单是否为多人出行
                QFilter qFilter = new QFilter("id", "in", idSet);
                qFilter.and("istravelers", "=", Boolean.TRUE);
                // True when at least one referenced request bill has istravelers set.
                boolean upBillIsTravelers = QueryServiceHelper.exists("er_tripreqbill", new QFilter[]{qFilter});
                if (upBillIsTravelers) {
                    targetBill.set("istravelers", true);
                }
            }
            // The trip entry is normalized to exactly one row, because all generated order lines
            // go into the first row.
            DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
            DynamicObject targetTripEntry = null;
            //若无旧数据
            if (targetTripEntrys.size() < 1) {
                //添加一条新的
                targetTripEntry = targetTripEntrys.addNew();
                // A row added to an empty entry gets seq 1.
                targetTripEntry.set("seq", 1);
            } else {
                //若有多条数据
                if (targetTripEntrys.size() > 1) {
                    // Extra rows are removed from the end, so the first row and its details
                    // survive.
                    while (targetTripEntrys.size() > 1) {
                        //清理多余的数据
                        targetTripEntrys.remove(targetTripEntrys.size() - 1);
                    }
                }
                targetTripEntry = targetTripEntrys.get(0);
            }
            // 生成订单明细行
            genOrderEntrys(targetBill, targetTripEntry, companyId, srcfldPro, convertSourceBillRows);
            // 调整费用明细顺序
            TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(targetTripEntry.getDynamicObjectCollection("entryentity"));
        }

    }

    /**
     * Description 根据上游申请单的未报销订单生成订单明细行
     * @param targetBill        差旅报销单单据
     * @param targetTripEntry   差旅行程分录
     * @param companyId         当前报销单的公司
     * @param srcfldPro         上游单据字段映射
     * @param convertSourceBillRows 上游数据集合
     */
    private void genOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Long companyId, Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows) {
        // Ids and bill numbers are filled in source-row order, so index i of each list refers to
        // the same source row.
        List<Long> reqBillIds = new ArrayList<>(convertSourceBillRows.size());
        List<String> reqBillNos = new ArrayList<>(convertSourceBillRows.size());
        //从上游单据获取当前申请单的id和单号
        for (int i = 0; i < convertSourceBillRows.size(); i++) {
            // The id property value is cast to Long, and billno to String.
            Long reqbillId = (Long) srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
            String reqbillNo = (String) srcfldPro.get("billno").getValue(convertSourceBillRows.get(i));
            reqBillIds.add(reqbillId);
            reqBillNos.add(reqbillNo);
        }
        //查询申请单下未报销的订单
        List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId);
        //无订单则不处理
        if (notReimbursedOrderList.isEmpty()) {
            // With no open orders the bill is left unchanged, including its currency flag and head
            // amount.
            return;
        }
        // 是否启用发票分录
        boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);
        // Traveler ids of all open orders, with duplicates collapsed, passed to initOrderEntrys.
        Set<Long> travelerIdSet = new HashSet(4);
        notReimbursedOrderList.stream().forEach(tripOrder -> {
            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
            travelerIdSet.add(sourcetravelerId);
        });
        //初始化订单明细行
        TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, notReimbursedOrderList, isShowInvoiceEntry, null, null, null);
        //按订单号索引订单
        Map<String, DynamicObject> waitHandleOrderMap = notReimbursedOrderList.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v, (v1, v2) -> v1));
        // 修正 订单明细中的 出发地 目的地 和时间
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        // Names the head field that holds the organization used for the trip area lookup.
        String orgType = ErCommonUtils.getTripAreaOrgType();
        DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);//行政组织/成本中心
        // Only the value "grid" enables the per-order refinement further down; null or any other
        // value skips it.
        Object value = SystemParamterUtil.getTripReimburseType(companyId);
        for (DynamicObject entry : entryentitys) {
            //订单号以逗号分隔，取第一个
            String ordernum = entry.getString("ordernum");
            // Lines without an order number are not touched.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(ordernum)) {
                // Only the first of several comma-separated numbers is used, e.g. "A1,B2" gives
                // "A1".
                ordernum = ordernum.split(",")[0];
                DynamicObject order = waitHandleOrderMap.get(ordernum);
                // Lines whose first order number is not among the open orders keep the values
                // initOrderEntrys gave them.
                if (null == order) {
                    continue;
                }
                //订单里的行程id
                String tripId = order.getString("tripid");
                //对上游单据的行程id进行比较，若相等
                for (int i = 0; i < convertSourceBillRows.size(); i++) {
                    // The order's tripid is compared with the text form of each source trip entry
                    // id. The first matching source row supplies the values, and the break stops
                    // the search.
                    String sourcetripentryid = String.valueOf(srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i)));
                    if (org.apache.commons.lang3.StringUtils.equals(tripId, sourcetripentryid)) {
                        //将值开始从上游单拿下来
                        final Object from = srcfldPro.get("from").getValue(convertSourceBillRows.get(i));
                        final Object to = srcfldPro.get("to").getValue(convertSourceBillRows.get(i));
                        final Date startDate = (Date) srcfldPro.get("startdate").getValue(convertSourceBillRows.get(i));
                        final Date endDate = (Date) srcfldPro.get("enddate").getValue(convertSourceBillRows.get(i));
                        final int tripDay = (int) srcfldPro.get("tripday").getValue(convertSourceBillRows.get(i));
                        // 酒店订单不覆盖日期
                        if (!"er_hotelbill".equals(entry.getString("orderformid"))) {
                            entry.set("trip2startdate", startDate);
                            entry.set("trip2enddate", endDate);
                        }
                        // Only vehicle lines take places from the source row, and their trip area
                        // is looked up from the destination city and the organization.
                        if ("er_vehiclebill".equals(entry.getString("orderformid"))) {
                            entry.set("trip2from_id", ErCommonUtils.getPk(from));
                            entry.set("trip2to_id", ErCommonUtils.getPk(to));
                            //匹配出差地区
                            IErTripStdService stdService = new ErTripStdServiceImp();
                            final DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to),  ErCommonUtils.getPk(areaUseOrg));
                            entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                        }
                        // The source trip day count is copied for every matched order type.
                        entry.set("daycount", tripDay);
                        break;
                    }
                }
                // In grid mode each line is rebuilt from the order's own cities and times, which
                // can override the values copied above.
                if (value != null && "grid".equals(value.toString())) {
                    Map<String, String> paramMap = constructParamMap(order, entry);
                    paramMap.put("formId", "er_tripreimbill_grid");
                    //费用项目业务类型包含7时清空行程信息
                    Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                    if(expenseitemId != null){
                        // The line's expense item is loaded to read its operation type.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseitemId, "er_tripexpenseitem");
                        String operationtype = dynamicObject.getString("operationtype");
                        // If the operation type text contains "7", the line's dates, places and
                        // trip area are cleared and the detail rebuild below is skipped.
                        if(operationtype.contains("7")){
                            entry.set("trip2startdate", "");
                            entry.set("trip2enddate", "");
                            entry.set("trip2to_id", 0L);
                            entry.set("trip2from_id", 0L);
                            entry.set("triparea_id", 0L);
                            continue;
                        }
                    }
                    // Receives the form id, order type, cities and dates built by
                    // constructParamMap.
                    TripReimCreateOrderEntrysUtil.dealOrderBillDetailMsg(paramMap, entry);
                    //匹配出差地区
                    IErTripStdService stdService = new ErTripStdServiceImp();
                    // The trip area is looked up after dealOrderBillDetailMsg, so it follows
                    // whatever destination that call leaves on the line.
                    DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")),  ErCommonUtils.getPk(areaUseOrg));
                    entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                }
            }
        }
        // 设置 多币种
        Set<Long> currencySet = new HashSet<Long>();
        // The head currency is counted first, so one entry in a different currency is enough to
        // mark the bill multi-currency.
        Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));
        if (null != headCurrencyId) {
            currencySet.add(headCurrencyId);
        }
        final DynamicObjectCollection entryentity = targetTripEntry.getDynamicObjectCollection("entryentity");
        Long curryid = null;
        for (DynamicObject entry : entryentity) {
            try {
                // A failed read is logged and that line is skipped, so one bad line does not stop
                // the currency check.
                curryid = ErCommonUtils.getPk(entry.get("entrycurrency_id"));
            } catch (Exception e) {
                logger.info("TripReqBillToGridStyleReimburseConvertPlugin get entrycurrency error", e);
                continue;
            }
            // Null and zero ids mean no currency and are ignored.
            if (null == curryid || 0L == curryid.longValue()) {
                continue;
            }
            currencySet.add(curryid);
        }
        // For example, head 1 with entries 1 and 2 gives {1, 2} and sets the flag. All entries in
        // 1 leave it as it was.
        if (currencySet.size() > 1) {
            targetBill.set("iscurrency", Boolean.TRUE);
        }
        //更新总金额
        TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
    }

    /**
     * 按订单类型构造订单明细参数
     */
    private Map<String, String> constructParamMap(DynamicObject order, DynamicObject entry){
        // Keys are the parameter names used for dealOrderBillDetailMsg, and orderFormId is always
        // present.
        Map paramMap = new HashMap(8);
        String orderformid = entry.getString("orderformid");
        paramMap.put("orderFormId", orderformid);
        switch(orderformid) {
            // Train orders supply depart and arrive cities and times.
            case "er_trainbill":
                paramMap.put("sourceCity", order.getString("departcity"));
                paramMap.put("targetCity", order.getString("arrivecity"));

                paramMap.put("startDate", order.getString("departtime"));
                paramMap.put("endDate", order.getString("arrivetime"));
                break;
            // Plane orders use takeoff and landing times and the from/to city names.
            case "er_planebill":
                paramMap.put("startDate", order.getString("takeofftime"));
                paramMap.put("endDate", order.getString("landingtime"));

                paramMap.put("sourceCity", order.getString("fromcityname"));
                paramMap.put("targetCity", order.getString("tocityname"));

                break;
            // Vehicle orders have one city and one use time, so both ends of the trip get the same
            // values.
            case "er_vehiclebill":

                paramMap.put("startDate", order.getString("usetime"));
                paramMap.put("endDate", order.getString("usetime"));

                paramMap.put("sourceCity", order.getString("cityname"));
                paramMap.put("targetCity", order.getString("cityname"));

                break;
            // Hotel orders set no source city, and their dates are cut to characters 5–9. For
            // yyyy-MM-dd text this keeps MM-dd.
            case "er_hotelbill":

                paramMap.put("targetCity", order.getString("cityname"));
                paramMap.put("startDate", order.getString("checkindate").substring(5,10));
                paramMap.put("endDate", order.getString("checkoutdate").substring(5,10));
                break;
            // Meal orders use the meal city and the meal time for both start and end.
            case "er_mealbill":
                paramMap.put("targetCity", order.getString("mealcityname"));
                paramMap.put("startDate", order.getString("mealtime"));
                paramMap.put("endDate", order.getString("mealtime")
                );
                break;
            // Other order types get only orderFormId.
            default:
                break;
        }
        return paramMap;
    }
}
