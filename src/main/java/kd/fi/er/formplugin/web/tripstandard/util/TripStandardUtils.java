package kd.fi.er.formplugin.web.tripstandard.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Helpers of the trip standard forms.
 */
public class TripStandardUtils {

    /** Who is working the standards out on this thread (a plugin's tag, with the bill number); read by the plugins. */
    public static final ThreadLocal<Object> threadLocal = new ThreadLocal<>();

    /** The row field keeping the standard found for a row (its type, area and descriptions), where the form has it. */
    private static final String STD_DETAIL_FIELD = "tripstddetail";

    private static final List<String> ACCD_ALLOWANCE = Arrays.asList("1", "5");

    /** The company of the current user's main department; null when there is none. */
    public static Long getCurrentUserCompanyId() {
        return CommonServiceHelper.getCompanyIdByUserId(RequestContext.get().getCurrUserId());
    }

    /**
     * Whether a row's seat grades taken ("mulseatgrade") go over its standard seat grades ("stdseatgrade"):
     * a grade taken is not among them. A row with no standard grades is not held to any.
     */
    public static boolean isOverVhcStd(DynamicObjectCollection entrySeatGrade, DynamicObjectCollection seatGradeStd) {
        Set<Object> allowed = seatIds(seatGradeStd);
        if (allowed.isEmpty()) {
            return false;
        }
        for (Object taken : seatIds(entrySeatGrade)) {
            if (!allowed.contains(taken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What a row's standard look-up goes by besides its travelers: its expense item, trip area (the row's, else
     * its trip's "tripentryarea"), currency and the bill's cost company.
     */
    public static Map<String, Object> buildExtMap(IFormView view, DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        Map<String, Object> map = new HashMap<>(8);
        if (entry == null) {
            return map;
        }
        map.put("expenseitem", entry.getDynamicObject("expenseitem"));
        Object area = entry.getDynamicObject("triparea");
        if (area == null && entry.getParent() instanceof DynamicObject
                && ((DynamicObject) entry.getParent()).containsProperty("tripentryarea")) {
            area = ((DynamicObject) entry.getParent()).getDynamicObject("tripentryarea");
        }
        map.put("triparea", area);
        map.put("entrycurrency", entry.getDynamicObject("entrycurrency"));
        if (view != null && view.getModel() != null && view.getModel().getProperty("costcompany") != null) {
            map.put("costcompany", view.getModel().getValue("costcompany"));
        }
        return map;
    }

    /**
     * The hotel or subsidy standard of a row's travelers (er_trip_standard, by the reimbursement level each
     * holds in the company, see ErTripStdServiceImp) for the expense item, in the trip area (a standard for
     * the area before one for any area), with its amounts in the row's currency (a standard in another
     * currency is turned into it at the company's rate; one with no rate is left out). With several travelers
     * the standards are added ("sum") or the highest amount and the highest high-season amount are taken (any
     * other type, "max"). A detail marked
     * outside standard control when no traveler has a standard for the item; none without travelers,
     * currency or area. The company is the pass's, else the applying company, else the first traveler's. With
     * a form plugin the answer is kept in its page cache for the same question.
     */
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds, AbstractFormPlugin plugin,
            String mulTraStdCtrType, Object currencyPk, Object areaPk, DynamicObject expenseItem, Map<String, Object> extMap,
            StdPreCalContext stdPreCalContext) {
        List<TripStandardDetail> details = new ArrayList<>();
        if (userIds == null || userIds.isEmpty() || currencyPk == null || areaPk == null) {
            return details;
        }
        Long companyId = companyOf(userIds, extMap, stdPreCalContext);
        Long currencyId = ErCommonUtils.getPk(currencyPk);
        Long areaId = ErCommonUtils.getPk(areaPk);
        Long itemId = ErCommonUtils.getPk(expenseItem);
        IPageCache pageCache = plugin == null || plugin.getView() == null ? null : plugin.getView().getPageCache();
        String cacheKey = "tripstd_acc_" + userIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(","))
                + "_" + companyId + "_" + currencyId + "_" + areaId + "_" + itemId + "_" + mulTraStdCtrType;
        if (pageCache != null && pageCache.get(cacheKey) != null) {
            return JSON.parseArray(pageCache.get(cacheKey), TripStandardDetail.class);
        }
        boolean sum = "sum".equals(mulTraStdCtrType);
        BigDecimal amount = null;
        BigDecimal highAmount = null;
        Long usedArea = 0L;
        List<String> numbers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Long userId : new java.util.LinkedHashSet<>(userIds)) {
            DynamicObject std = null;
            BigDecimal[] stdAmounts = null;
            for (DynamicObject candidate : accStdsOf(userId, companyId, stdPreCalContext)) {
                Long stdItem = ErCommonUtils.getPk(candidate.get("expenseitem"));
                Long stdArea = ErCommonUtils.getPk(candidate.get("triparea"));
                boolean anyArea = stdArea == null || stdArea == 0L;
                if ((stdItem != null && stdItem != 0L && !stdItem.equals(itemId)) || (!anyArea && !stdArea.equals(areaId))) {
                    continue;
                }
                BigDecimal[] amounts = inCurrency(candidate, currencyId, companyId);
                if (amounts == null) {
                    continue;
                }
                boolean better = std == null || (!anyArea && isAnyArea(std));
                if (better) {
                    std = candidate;
                    stdAmounts = amounts;
                }
            }
            if (std == null) {
                continue;
            }
            numbers.add(std.getString("number"));
            names.add(std.getString("name"));
            if (amount == null) {
                amount = stdAmounts[0];
                highAmount = stdAmounts[1];
                usedArea = isAnyArea(std) ? 0L : areaId;
            } else if (sum) {
                amount = amount.add(stdAmounts[0]);
                highAmount = highAmount.add(stdAmounts[1]);
            } else {
                if (stdAmounts[0].compareTo(amount) > 0) {
                    amount = stdAmounts[0];
                    usedArea = isAnyArea(std) ? 0L : areaId;
                }
                highAmount = highAmount.max(stdAmounts[1]);
            }
        }
        TripStandardDetail detail = new TripStandardDetail();
        detail.setCurrency(String.valueOf(currencyId));
        detail.setTripArea(usedArea);
        if (amount == null) {
            detail.setUserOutStdCtrl(Boolean.TRUE);
        } else {
            detail.setStandardamount(amount.setScale(2, RoundingMode.HALF_UP));
            detail.setHighSeasonStandardamount(highAmount.setScale(2, RoundingMode.HALF_UP));
            detail.setTripstandardtype(String.join(",", numbers));
            String currency = currencyNumber(currencyId);
            detail.setStdDetailDes(String.join("、", names) + " " + detail.getStandardamount().toPlainString() + currency);
            detail.setStdAndHighSeasonDetailDes(detail.getStdDetailDes() + String.format(ResManager.loadKDString(
                    "，旺季%s", "TripStandardUtils_0", "fi-er-formplugin"), detail.getHighSeasonStandardamount().toPlainString() + currency));
        }
        details.add(detail);
        if (pageCache != null) {
            pageCache.put(cacheKey, JSON.toJSONString(details));
        }
        return details;
    }

    /**
     * The seat grades (er_seattype) a row's travelers may take on the vehicle of its expense item (the item's
     * "vehicletype", else the attribute): those of any traveler's vehicle standard (er_trip_vehicle_standard
     * "seats"), by id. The numbers of the standards are left in the ext map ("vehiclestandards"). With a page
     * cache the grades are kept there for the same question.
     */
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userIds, Long companyId, String attribute,
            IPageCache pageCache, AbstractFormPlugin plugin, Map<String, Object> extMap, StdPreCalContext stdPreCalContext) {
        Map<Object, DynamicObject> seats = new LinkedHashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return seats;
        }
        String vehicleType = vehicleType(extMap == null ? null : extMap.get("expenseitem"), attribute);
        String cacheKey = "tripstd_vhc_" + userIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(","))
                + "_" + companyId + "_" + vehicleType;
        List<Object> seatIds = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        if (pageCache != null && pageCache.get(cacheKey) != null) {
            Map<String, Object> cached = JSON.parseObject(pageCache.get(cacheKey));
            seatIds.addAll((List<?>) cached.get("seats"));
            for (Object number : (List<?>) cached.get("numbers")) {
                numbers.add(String.valueOf(number));
            }
        } else {
            ErTripStdServiceImp service = new ErTripStdServiceImp();
            for (Long userId : new java.util.LinkedHashSet<>(userIds)) {
                List<DynamicObject> stds = stdPreCalContext == null || stdPreCalContext.getIncludeEmployeeObj() == null
                        ? null : stdPreCalContext.getIncludeEmployeeObj().getVehicleStds(userId, companyId);
                DynamicObject std = null;
                if (stds == null) {
                    std = service.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
                } else {
                    for (DynamicObject candidate : stds) {
                        if (vehicleType.equals(candidate.getString("vehicletype"))) {
                            std = candidate;
                            break;
                        }
                    }
                }
                if (std == null) {
                    continue;
                }
                numbers.add(std.getString("number"));
                for (DynamicObject seat : std.getDynamicObjectCollection("seats")) {
                    Object seatId = seat.get("fbasedataid_id");
                    if (seatId != null && !seatIds.contains(seatId)) {
                        seatIds.add(seatId);
                    }
                }
            }
            if (pageCache != null) {
                Map<String, Object> cached = new HashMap<>();
                cached.put("seats", seatIds);
                cached.put("numbers", numbers);
                pageCache.put(cacheKey, JSON.toJSONString(cached));
            }
        }
        if (extMap != null) {
            extMap.put("vehiclestandards", String.join(",", numbers));
        }
        if (!seatIds.isEmpty()) {
            Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(seatIds.toArray(), "er_seattype");
            for (Object seatId : seatIds) {
                DynamicObject seat = loaded.get(seatId);
                if (seat == null && seatId instanceof Number) {
                    seat = loaded.get(((Number) seatId).longValue());
                }
                if (seat != null) {
                    seats.put(seat.getPkValue(), seat);
                }
            }
        }
        return seats;
    }

    /** Keeps the hotel or subsidy standard found for a row (or that none was) in the row, where the form has the field. */
    public static void setStdDetail(IDataModel model, TripStandardDetail tripStdDetail, int curEntryIndex, int parentEntryIndex) {
        if (model.getProperty(STD_DETAIL_FIELD) != null) {
            model.setValue(STD_DETAIL_FIELD, tripStdDetail == null ? "" : JSON.toJSONString(tripStdDetail), curEntryIndex, parentEntryIndex);
        }
    }

    /** Keeps the vehicle standards found for a row (the ext map's "vehiclestandards") in the row, where the form has the field. */
    public static void setStdDetail(IDataModel model, Map<String, Object> extMap, int curEntryIndex, int parentEntryIndex) {
        if (model.getProperty(STD_DETAIL_FIELD) != null) {
            Object numbers = extMap == null ? null : extMap.get("vehiclestandards");
            TripStandardDetail detail = new TripStandardDetail();
            detail.setTripstandardtype(numbers == null ? "" : numbers.toString());
            model.setValue(STD_DETAIL_FIELD, numbers == null || numbers.toString().isEmpty() ? "" : JSON.toJSONString(detail),
                    curEntryIndex, parentEntryIndex);
        }
    }

    /** Forgets the standard kept in a row. */
    public static void resetStdDetail(IDataModel model, int curEntryIndex, int parentEntryIndex) {
        setStdDetail(model, (TripStandardDetail) null, curEntryIndex, parentEntryIndex);
    }

    /**
     * What a row shows of its standard: for a hotel or subsidy row its standard amount a night or day, for a
     * vehicle row its standard seat grades; empty when it has none.
     */
    public static String getTripStdShowInfoByDetailEntry(DynamicObject entry, String attribute) {
        if (ACCD_ALLOWANCE.contains(attribute)) {
            return getTripStdShowInfoByDetailEntry(ResManager.loadKDString("标准：", "TripStandardUtils_1", "fi-er-formplugin"),
                    entry, attribute, "tripstandardamount");
        }
        DynamicObjectCollection seats = entry.getDynamicObjectCollection("stdseatgrade");
        if (seats == null || seats.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject seat : seats) {
            DynamicObject grade = seat.getDynamicObject("fbasedataid");
            if (grade != null) {
                names.add(grade.getString("name"));
            }
        }
        return names.isEmpty() ? "" : ResManager.loadKDString("标准座位：", "TripStandardUtils_2", "fi-er-formplugin") + String.join("、", names);
    }

    /**
     * The given text, then a row's standard amount in one of its fields (e.g. "hightripstandardamount") with
     * the row's standard currency (else its currency) a night (hotel) or a day; empty when the amount is nought.
     */
    public static String getTripStdShowInfoByDetailEntry(String prefix, DynamicObject entry, String attribute, String amountField) {
        BigDecimal amount = entry.getBigDecimal(amountField);
        if (amount == null || amount.signum() == 0) {
            return "";
        }
        Long currencyId = ErCommonUtils.getPk(entry.containsProperty("stdentrycurrency") ? entry.get("stdentrycurrency") : null);
        if (currencyId == null || currencyId == 0L) {
            currencyId = ErCommonUtils.getPk(entry.get("entrycurrency"));
        }
        String unit = "5".equals(attribute) ? ResManager.loadKDString("/晚", "TripStandardUtils_3", "fi-er-formplugin")
                : ResManager.loadKDString("/天", "TripStandardUtils_4", "fi-er-formplugin");
        return (prefix == null ? "" : prefix) + amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + currencyNumber(currencyId) + unit;
    }

    private static List<DynamicObject> accStdsOf(Long userId, Long companyId, StdPreCalContext context) {
        if (context != null && context.getUserComReimLevelObj() != null
                && context.getUserComReimLevelObj().isInitialized(userId, companyId)
                && context.getUserComReimLevelObj().getReimLevel(userId, companyId) == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> stds = context == null || context.getIncludeEmployeeObj() == null ? null
                : context.getIncludeEmployeeObj().getAccStds(userId, companyId);
        if (stds == null) {
            stds = Arrays.asList(new ErTripStdServiceImp().getAccmodationStdByUserId(userId, companyId));
        }
        return stds;
    }

    /** A standard's amount and high-season amount (the amount when none is set) in the currency; null when there is no rate to it. */
    private static BigDecimal[] inCurrency(DynamicObject std, Long currencyId, Long companyId) {
        BigDecimal amount = nvl(std.getBigDecimal("amount"));
        BigDecimal high = nvl(std.getBigDecimal("highseasonamount")).signum() > 0 ? std.getBigDecimal("highseasonamount") : amount;
        Long stdCurrency = ErCommonUtils.getPk(std.get("currency"));
        if (stdCurrency == null || stdCurrency == 0L || stdCurrency.equals(currencyId)) {
            return new BigDecimal[]{amount, high};
        }
        Map<String, Object> rate = CommonServiceHelper.getExchangeRateFromSysParams(companyId, null, stdCurrency, currencyId, new Date());
        BigDecimal exchangeRate = (BigDecimal) rate.get("exchangeRate");
        if (exchangeRate == null || exchangeRate.signum() == 0) {
            return null;
        }
        if ("1".equals(rate.get("quoteType"))) {
            return new BigDecimal[]{amount.divide(exchangeRate, 10, RoundingMode.HALF_UP), high.divide(exchangeRate, 10, RoundingMode.HALF_UP)};
        }
        return new BigDecimal[]{amount.multiply(exchangeRate), high.multiply(exchangeRate)};
    }

    private static boolean isAnyArea(DynamicObject std) {
        Long area = ErCommonUtils.getPk(std.get("triparea"));
        return area == null || area == 0L;
    }

    private static Long companyOf(List<Long> userIds, Map<String, Object> extMap, StdPreCalContext context) {
        if (context != null && context.getCompanyId() != null && context.getCompanyId() != 0L) {
            return context.getCompanyId();
        }
        Long applyCompany = extMap == null ? null : ErCommonUtils.getPk(extMap.get("applyCompany"));
        if (applyCompany != null && applyCompany != 0L) {
            return applyCompany;
        }
        return CommonServiceHelper.getCompanyIdByUserId(userIds.get(0));
    }

    private static String vehicleType(Object expenseItem, String attribute) {
        if (expenseItem instanceof DynamicObject && ((DynamicObject) expenseItem).containsProperty("vehicletype")) {
            Object type = ((DynamicObject) expenseItem).get("vehicletype");
            if (type instanceof DynamicObject) {
                return ((DynamicObject) type).getString("number");
            }
            if (type != null && !type.toString().isEmpty()) {
                return type.toString();
            }
        }
        return attribute;
    }

    private static String currencyNumber(Long currencyId) {
        if (currencyId == null || currencyId == 0L) {
            return "";
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        return currency == null ? "" : " " + currency.getString("number");
    }

    private static Set<Object> seatIds(DynamicObjectCollection rows) {
        Set<Object> ids = new HashSet<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object id = row.get("fbasedataid_id");
                if (id == null && row.getDynamicObject("fbasedataid") != null) {
                    id = row.getDynamicObject("fbasedataid").getPkValue();
                }
                if (id != null) {
                    ids.add(id instanceof Number ? (Object) ((Number) id).longValue() : id);
                }
            }
        }
        return ids;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
