/*
 * Pulls DIDI reconciliation data for the form's period and reports the outcome to the parent view
 * through returnDataToParent. syncBill first works out a begin and end date. If an enabled
 * "D_SyncCheckBill_List" field mapping exists, it walks TripType values and uses checkTripType to
 * skip types that do not fit producttype. For each remaining type it invokes the list mapping,
 * then passes the result to getCheckingDetail, which invokes the type's detail mapping once per
 * distinct bill_id. For ride-hailing product types that have no vehicle checking mapping, or that
 * have a service plugin, it instead calls DiDiTripService.synSettlementsFromTrip, and failures
 * there are thrown rather than reported.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

import org.apache.commons.lang3.StringUtils;

public class DIDICheckBillSyncProcessor implements ICheckBillSyncProcessor {

    private static final Log logger = LogFactory.getLog(DIDICheckBillSyncProcessor.class);

    @Override
    public String getProvider() {

        return Supplier.DIDI.getValue();
    }

    @Override
    public void syncBill(CheckBillSyncRequest request){

        // 网约车
        request.setServiceName("DiDiTripService");

        IDataModel model = request.getModel();
        IFormView formView = request.getFormView();
        Map<String, Object> returnMap = new HashMap<>(16);
        String producttype = (String) model.getValue("producttype");

        Map<String, Object> extraParams = request.getExtraParams();
        Date begindate = null;
        // An explicit start date is passed through with the end date as-is. Otherwise the range is
        // the whole calendar month of perioddate: a period date in February of a leap year gives
        // day 1 to day 29, because getActualMaximum returns 29. The time of day is kept from
        // perioddate.
        if (null != model.getValue("startdate")) {
            begindate = (Date) model.getValue("startdate");
            Object enddate = (Date) model.getValue("enddate");
            extraParams.put("beginDate", begindate);
            extraParams.put("endDate", enddate);
        } else {
            Date perioddate = (Date) model.getValue("perioddate");
            Calendar cal = Calendar.getInstance();
            cal.setTime(perioddate);
            cal.set(Calendar.DATE, 1);
            begindate = cal.getTime();
            extraParams.put("beginDate", begindate);
            int days = cal.getActualMaximum(Calendar.DATE);
            cal.set(Calendar.DATE, days);
            extraParams.put("endDate", cal.getTime());
        }

        // extraParams is the request's own map, so this flag and every later put reach each invoke
        // and also the synSettlementsFromTrip call below.
        extraParams.put("needCreateCheckingBill", "0");

        JSONArray resultArray = null;
        String errormsg = "";
        Long pk = null;
        DynamicObject org1 = null;
        // pk stays null when the bill has no org, which turns off the budget-org filter in
        // getCheckingDetail.
        if (null != model.getDataEntity(true).getDynamicObject("org")) {
            org1 = (DynamicObject) model.getValue("org");
        }
        if (org1 != null) {
            pk = ErCommonUtils.getPk(org1);
        }
        // true 调用 插件实现
        boolean existsTripServicePlugin = false;
        // The plugin lookup runs only for product types 0, 6, 9 and 10; for all others
        // existsTripServicePlugin stays false.
        if("6".equals(producttype) || "9".equals(producttype) || "10".equals(producttype) || "0".equals(producttype)){
            existsTripServicePlugin = TripCommonUtil.existsTripServicePlugin( request.getProvider(), "checkingInvoke");
        }

        // 根据集团情况，决定是否走单据集成
        QFilter enableFilter = new QFilter("enable", "=", true);
        enableFilter.and(new QFilter("number", "=", "D_SyncCheckBill_List"));
        Boolean exists = QueryServiceHelper.exists("er_trip_fieldmapping", new QFilter[]{enableFilter});
        // The body only runs when the list mapping exists and producttype is not 6, 9 or 10 with a
        // plugin. In every other case the first iteration breaks, so no mapping is invoked and
        // control goes to the fallback checks below.
        for (TripType value : TripType.values()) {
            if (exists && ("6".equals(producttype) || "9".equals(producttype) || "10".equals(producttype)) && existsTripServicePlugin) {
                break;
            } else if (!exists) {
                break;
            }
            //需要根据不同的供应商品类,判断跳过哪些票种助手
            if (checkTripType(producttype, value, existsTripServicePlugin)) {
                continue;
            }
            // operationtype is overwritten in the shared map for each trip type before that type's
            // list call.
            extraParams.put("operationtype", value.getOperationtype());
            try {
                Object list = TripCommonUtil.invoke(request.getProvider(), "er_checkingbill", null,
                        "D_SyncCheckBill_List", extraParams);
                Map<String, Object> res = dealCheckFieldMappingResult(list);
                // A "msg" key stops the whole loop. The message is reported after the loop, so
                // types already processed keep their synced details.
                if (res.containsKey("msg")) {
                    errormsg = res.get("msg").toString();
                    break;
                }
                // Going through JSON text yields a JSONArray whatever runtime type the data has.
                resultArray = JSON.parseArray(JSON.toJSONString(res.get("data")));
            } catch (Exception e) {//拉取失败，返回异常信息
                // A failed list call reports the error and returns at once, so the fallback
                // service is never tried.
                returnMap.put("isSuccess", false);
                returnMap.put("detail", e.getMessage());
                formView.returnDataToParent(returnMap);
                return;
            }
            // ids is fresh for each trip type, so duplicate bill_ids are only suppressed within
            // one type's result.
            Set<String> ids = new HashSet<>(8);
            // A true result means a detail invoke failed and the view has already been told and
            // closed, so nothing more may be sent.
            if (getCheckingDetail(request, resultArray, pk, ids, extraParams, begindate, value.getFieldmapnumber(), returnMap, formView)) {
                return;
            }
            returnMap.put("isSuccess", true);
        }
        if(StringUtils.isNotEmpty(errormsg) ){
            returnMap.put("isSuccess", false);
            returnMap.put("detail", errormsg);
            formView.returnDataToParent(returnMap);
            return;
        }
        // For types 0, 6, 9 and 7 the fallback runs when no enabled DIDI er_vehiclecheckingbill
        // mapping exists, or when a plugin was found. Type 7 never looks up a plugin, so for it
        // only a missing mapping triggers the fallback.
        if (StringUtils.equalsAny(producttype, "0", "6", "9", "7")) {
            // 检查是否配置了滴滴用车对账单的字段映射
            enableFilter = new QFilter("enable", "=", true);
            enableFilter.and(new QFilter("server.number", "=", Supplier.DIDI.getValue()));
            enableFilter.and(new QFilter("function", "=", "er_vehiclecheckingbill"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_trip_fieldmapping", "id", new QFilter[]{enableFilter});
            if ((null == dynamicObjects || dynamicObjects.isEmpty()) || existsTripServicePlugin) {
                Date perioddate = (Date) model.getValue("perioddate");
                // perioddate is added next to beginDate and endDate in the same map that
                // request.getExtraParams returns.
                extraParams.put("perioddate", perioddate);
                String serviceName = "DiDiTripService";
                ITripService tripService = TripServiceFactory.getTripService(serviceName);
                if (tripService == null) {
                    throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u670d\u52a1\u3002", "GetCheckingBillPlugin_0", "fi-er-formplugin"));
                }
                try {
                    tripService.synSettlementsFromTrip(request.getExtraParams());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                returnMap.put("isSuccess", true);
                formView.returnDataToParent(returnMap);
                return;
            }
        } else if (!exists) {
            returnMap.put("isSuccess", false);
            returnMap.put("detail", ResManager.loadKDString("\u5546\u65c5\u96c6\u6210,\u670d\u52a1\u5546{%s}\u529f\u80fd\u5bf9\u5e94\u7684\u5b57\u6bb5\u6620\u5c04\u4e0d\u5b58\u5728\u6216\u5df2\u7981\u7528\u3002", "TripCommonUtil_04", "fi-er-business",new Object[] { "DIDI" }));
        }
        // Reached after a normal loop, or when a vehicle mapping exists without a plugin.
        // returnMap may hold no isSuccess at all if every type was skipped.
        formView.returnDataToParent(returnMap);
    }

    /**
     * Reads data.list from each result object, keeping only orders that pass the filters below. It
     * invokes the detail mapping once per accepted order. It returns true only after an invoke
     * throws, having already reported the failure and closed the view; otherwise it returns false.
     * A null element or a missing list ends processing of all later result objects.
     */
    private static boolean getCheckingDetail(CheckBillSyncRequest request, JSONArray resultArray, Long pk, Set<String> ids, Map<String, Object> extraParams, Date beginDate, String fieldmapNumber, Map<String, Object> returnMap, IFormView formView) {
        for (Object resultObj : resultArray) {
            if (null == resultObj) {
                break;
            }
            JSONObject resultJson = (JSONObject) resultObj;
            JSONObject data = resultJson.getJSONObject("data");
            if (null == data || null == data.getJSONArray("list")) {
                logger.info("list \u4e3a\u7a7a");
                break;
            }
            JSONArray orderArray = data.getJSONArray("list");
            for (Object orderObj : orderArray) {
                JSONObject orderJson = (JSONObject)orderObj;
                String pid = orderJson.getString("pid");
                // The config is read again for every order, with default 0 and candidates 0 and 1.
                // Root bills (pid "0") are synced only when it returns 1.
                int intValue = TripSyncConfigUtil.getIntValue("Obtain_the_root_bill", 0, Arrays.asList(0, 1));
                if ("0".equals(pid) && (intValue == 0)) {
                    //是根账单且配置项是0，则不同步
                    continue;
                }
                if (pk != null) {
                    // Orders without out_budget_id pass the org filter.
                    Long outPk = orderJson.getLong("out_budget_id");
                    if(outPk != null && !outPk.equals(pk)){
                        //预算组织不一致
                        continue;
                    }
                }
                if (null == orderJson.get("bill_id")) {
                    continue;
                }
                String billId = String.valueOf(orderJson.get("bill_id"));
                //判断是否避免重复对账明细
                if (ids.contains(billId)) {
                    continue;
                }
                ids.add(billId);
                // bill_id and happenddate overwrite the shared map for each order. happenddate is
                // always the range's begin date, not a date from the order.
                extraParams.put("bill_id", billId);//每一条 bill_id 对应的明细
                extraParams.put("happenddate", beginDate);
                try {
                    TripCommonUtil.invoke(request.getProvider(), null, null,
                            fieldmapNumber, extraParams);
                } catch (Exception e) {//拉取失败，返回异常信息并关闭页面
                    returnMap.put("isSuccess", false);
                    returnMap.put("detail", e.getMessage());
                    formView.returnDataToParent(returnMap);
                    formView.close();
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true when the given TripType should be skipped. For 0, every type runs except MEAL,
     * and also except the type whose checking form is er_vehiclecheckingbill when a plugin exists.
     * For 1–7 and 9 only the one matching type runs; for example "3" keeps only the type whose
     * name equals HOTEL's type. For 8, 10 and any other code every type is skipped.
     */
    private boolean checkTripType(String producttype, TripType value,Boolean existsTripServicePlugin) {
        String formid = value.getChecking();
        String name = value.name();
        switch (producttype) {
            case "0"://综合
                return name.equals(TripType.MEAL.getType()) || formid.equals("er_vehiclecheckingbill") && existsTripServicePlugin;
            case "1": // 机票
                return !name.equals(TripType.PLANE.getType()) ;
            case "2": // 国际机票
                return !name.equals(TripType._PLANE.getType());
            case "3":// 国内酒店
                return !name.equals(TripType.HOTEL.getType());
            case "4": // 国际/港澳台酒店
                return !name.equals(TripType._HOTEL.getType());
            case "5":
                return !name.equals(TripType.TRAIN.getType());
            case "6":
                return !name.equals(TripType.CAR.getType());
            case "9":
                return !name.equals(TripType.DD_DESIGNATED_DRIVING.getType());
            case "7":
                return !name.equals(TripType.DD_TAXI.getType());
            // 综合其他票种
            case "8":
                return true;
            default:
                return true;
        }
    }
}
