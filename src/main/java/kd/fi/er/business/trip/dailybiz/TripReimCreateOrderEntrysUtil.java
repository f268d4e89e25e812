package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Expense detail rows made from trip orders on trip reimbursements.
 */
public class TripReimCreateOrderEntrysUtil {

    /**
     * Adds one expense detail row ("entryentity") to the trip entry for each order of the travellers given (all
     * orders when none are given) that is not on the bill yet: its form (the order entity), number and total
     * amount, in the order's currency (the bill's when the order names none), with the rate of that currency to the
     * bill's (system parameters) and the amount in the bill's currency ("entryamount"). With the invoice entry shown,
     * each order also gets a row of the bill's invoice entry ("invoiceentry") naming its type.
     */
    public static void initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIds,
                                       List<DynamicObject> orders, boolean isShowInvoiceEntry, Object expenseItems,
                                       Object exchangeRates, Object orgFilter) {
        DynamicObjectCollection details = targetTripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject order : orders) {
            String orderNum = order.getString("ordernum");
            boolean onBill = details.stream().anyMatch(row -> StringUtils.equals(row.getString("ordernum"), orderNum));
            Long traveler = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(order);
            if (onBill || (travelerIds != null && !travelerIds.isEmpty() && !travelerIds.contains(traveler))) {
                continue;
            }
            DynamicObject detail = details.addNew();
            String formId = order.getDataEntityType().getName();
            detail.set("orderformid", formId);
            detail.set("ordernum", orderNum);
            BigDecimal amount = order.getBigDecimal("totalamount");
            detail.set("orientryamount", amount);
            if (detail.containsProperty("entrycurrency")) {
                Object currency = order.containsProperty("currency") && order.get("currency") != null ? order.get("currency")
                        : targetBill.containsProperty("currency") ? targetBill.get("currency") : null;
                detail.set("entrycurrency", currency);
                Long billCurrency = ErCommonUtils.getPk(targetBill.get("currency"));
                Map<String, Object> rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(targetBill.get("company")),
                        null, ErCommonUtils.getPk(currency), billCurrency, targetBill.get("bizdate"));
                detail.set("exchangerate", rate.get("exchangeRate"));
                detail.set("entryamount", AmountUtils.getCurrencyAmount(amount, (BigDecimal) rate.get("exchangeRate"),
                        AmountUtils.getCurrencyPrecision(billCurrency), (String) rate.get("quoteType")));
            }
            if (isShowInvoiceEntry && targetBill.containsProperty("invoiceentry")) {
                DynamicObject invoice = targetBill.getDynamicObjectCollection("invoiceentry").addNew();
                invoice.set("ordertype", formId);
            }
        }
    }

    /** Numbers the expense detail rows 1, 2, ... in their order. */
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection details) {
        int seq = 1;
        for (DynamicObject detail : details) {
            detail.set("seq", seq++);
        }
    }

    /**
     * Fills an order's detail row from the order's own trip: "sourceCity" and "targetCity" (city names, looked up in
     * er_tripcity) as trip2from and trip2to, "startDate" and "endDate" (yyyy-MM-dd, with a time or not) as
     * trip2startdate and trip2enddate; values missing, unknown or not read as dates leave the row's value.
     */
    public static void dealOrderBillDetailMsg(Map<String, String> paramMap, DynamicObject entry) {
        DynamicObject from = city(paramMap.get("sourceCity"));
        if (from != null) {
            entry.set("trip2from", from);
        }
        DynamicObject to = city(paramMap.get("targetCity"));
        if (to != null) {
            entry.set("trip2to", to);
        }
        Date start = date(paramMap.get("startDate"));
        if (start != null) {
            entry.set("trip2startdate", start);
        }
        Date end = date(paramMap.get("endDate"));
        if (end != null) {
            entry.set("trip2enddate", end);
        }
    }

    private static DynamicObject city(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        DynamicObject[] cities = BusinessDataServiceHelper.load("er_tripcity", "id,number,name",
                new QFilter("name", "=", name).toArray());
        return cities.length == 0 ? null : cities[0];
    }

    private static Date date(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
