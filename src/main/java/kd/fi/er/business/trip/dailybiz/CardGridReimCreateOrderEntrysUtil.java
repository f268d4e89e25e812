package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRateDataObject;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Expense rows made from trip orders on card-grid trip reimbursements: orders are grouped by business type (and, with
 * travel daily control, by station orders and by day), each group goes into one expense row of the trip row, and
 * each order also gets a row of the bill's order entry ("orderentry").
 */
public class CardGridReimCreateOrderEntrysUtil {

    /** The fields an order's day is read from, in order: the first one the order has a value in. */
    private static final String[] HAPPEN_DATE_FIELDS = {"happenddate", "departdate", "takeofftime", "checkindate",
            "mealtime", "orderdate"};

    /** What orders are grouped by: business type, whether they are station orders, and their day under daily control. */
    public static class OrderGroupKey {
        private final String operationType;
        private final boolean stationOrder;
        private final String dateIfDailyCtrl;

        public OrderGroupKey(String operationType, boolean stationOrder, String dateIfDailyCtrl) {
            this.operationType = operationType == null ? "" : operationType;
            this.stationOrder = stationOrder;
            this.dateIfDailyCtrl = dateIfDailyCtrl == null ? "" : dateIfDailyCtrl;
        }

        public boolean isStationOrder() {
            return stationOrder;
        }

        /** The orders' day (yyyy-MM-dd) when they are grouped by day, else blank. */
        public String getDateIfDailyCtrl() {
            return dateIfDailyCtrl;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OrderGroupKey)) {
                return false;
            }
            OrderGroupKey k = (OrderGroupKey) o;
            return operationType.equals(k.operationType) && stationOrder == k.stationOrder
                    && dateIfDailyCtrl.equals(k.dateIfDailyCtrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operationType, stationOrder, dateIfDailyCtrl);
        }
    }

    /**
     * The orders by group, in the order first met: by business type ("operationtype"); where the company has items
     * for station orders (existStationItem) station orders ("tripstation") apart from the others; where it has
     * items of daily control (existDailyCtrlItem) by the day the order happened (see getHappenDate).
     */
    public static Map<OrderGroupKey, List<DynamicObject>> groupByServicetypeAndDateAndStation(List<DynamicObject> orders,
                                                                                             boolean existStationItem,
                                                                                             boolean existDailyCtrlItem) {
        Map<OrderGroupKey, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject order : orders) {
            boolean station = existStationItem && isStationOrder(order);
            String day = "";
            if (existDailyCtrlItem) {
                Date happen = getHappenDate(order);
                day = happen == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(happen);
            }
            groups.computeIfAbsent(new OrderGroupKey(order.getString("operationtype"), station, day),
                    k -> new ArrayList<>()).add(order);
        }
        return groups;
    }

    private static boolean isStationOrder(DynamicObject order) {
        return order.getDataEntityType().getProperty("tripstation") != null && order.getBoolean("tripstation");
    }

    /** The day an order happened: its first filled date of happenddate, departdate, takeofftime, checkindate, mealtime, orderdate. */
    public static Date getHappenDate(DynamicObject order) {
        for (String field : HAPPEN_DATE_FIELDS) {
            if (order.getDataEntityType().getProperty(field) != null && order.get(field) != null) {
                return order.getDate(field);
            }
        }
        return null;
    }

    /**
     * Puts orders of one group (same currency and business type) on an expense row of a trip row and on the bill's
     * order entry; returns the orders put on. An order already on the bill's order entry (same form and number) is
     * left out. An expense row without an expense item takes the company's item for the group (the context's trip
     * items, as the group is keyed); one without a currency takes the orders' currency, and one without a currency or
     * rate the rate of the orders' currency to the bill's (the context's rates, looked up once per key). The row's original amount grows by each order's total
     * ("totalamount"), its order numbers ("ordernum") gather the orders' numbers joined by commas, its date
     * ("travelhappendate") is the earliest order day, and its amount in the bill's currency ("entryamount") follows
     * from the rate. With the invoice entry shown (isShowInvoiceEntry), each order also gets an invoice row naming its
     * form. The last argument is not read.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
                                                      DynamicObject expenseEntry, DynamicObjectCollection orderEntry,
                                                      List<DynamicObject> orders, boolean isShowInvoiceEntry,
                                                      OrderExpenseDetailContext context, Object extra) {
        List<DynamicObject> done = new ArrayList<>();
        if (orders == null || orders.isEmpty() || expenseEntry == null) {
            return done;
        }
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
        DynamicObject first = orders.get(0);
        if (expenseEntry.get("expenseitem") == null && context != null) {
            boolean existStation = ErStdConfig.isTravelDailyControlled()
                    && TripBusinessRelatDailyBusinessUtil.existStationOrderTripItem(companyId);
            boolean existDaily = ErStdConfig.isTravelDailyControlled()
                    && TripBusinessRelatDailyBusinessUtil.existDailyCtrlTripItem(companyId);
            DynamicObject item = context.getTripItems().get(new TripItemDataKey(first.getString("operationtype"), companyId),
                    existStation, existDaily, existStation && isStationOrder(first), existDaily);
            if (item != null) {
                expenseEntry.set("expenseitem", item);
            }
        }
        BigDecimal rowRate = expenseEntry.getBigDecimal("exchangerate");
        if (expenseEntry.get("entrycurrency") == null || rowRate == null || rowRate.signum() == 0) {
            if (expenseEntry.get("entrycurrency") == null) {
                Object currency = first.get("currency") != null ? first.get("currency") : targetBill.get("currency");
                expenseEntry.set("entrycurrency", currency);
            }
            ExchangeRateDataObject rate = rateOf(targetBill, first, context);
            expenseEntry.set("exchangerate", rate.getExchangeRate());
            if (expenseEntry.getDataEntityType().getProperty("detailquotetype") != null) {
                expenseEntry.set("detailquotetype", rate.getQuoteType());
            }
        }
        Set<String> numbers = new LinkedHashSet<>();
        String existing = expenseEntry.getString("ordernum");
        if (StringUtils.isNotBlank(existing)) {
            for (String num : existing.split(",")) {
                numbers.add(num.trim());
            }
        }
        BigDecimal amount = expenseEntry.getBigDecimal("orientryamount");
        amount = amount == null ? BigDecimal.ZERO : amount;
        Date happen = expenseEntry.getDate("travelhappendate");
        for (DynamicObject order : orders) {
            String formId = order.getDataEntityType().getName();
            String orderNum = order.getString("ordernum");
            boolean onBill = orderEntry != null && orderEntry.stream().anyMatch(row ->
                    StringUtils.equals(row.getString("ordernumber"), orderNum) && StringUtils.equals(row.getString("oorderformid"), formId));
            if (onBill) {
                continue;
            }
            BigDecimal total = order.getBigDecimal("totalamount");
            amount = amount.add(total == null ? BigDecimal.ZERO : total);
            numbers.add(orderNum);
            Date day = getHappenDate(order);
            if (day != null && (happen == null || day.before(happen))) {
                happen = day;
            }
            expenseEntry.set("orderformid", formId);
            if (orderEntry != null) {
                DynamicObject line = orderEntry.addNew();
                line.set("oorderformid", formId);
                line.set("ordernumber", orderNum);
                line.set("orderamount", total);
                line.set("ordercurrency", order.get("currency"));
                line.set("ordertripid", order.getString("tripid"));
            }
            if (isShowInvoiceEntry && targetBill.containsProperty("invoiceentry")) {
                targetBill.getDynamicObjectCollection("invoiceentry").addNew().set("ordertype", formId);
            }
            done.add(order);
        }
        if (done.isEmpty()) {
            return done;
        }
        expenseEntry.set("ordernum", String.join(",", numbers));
        expenseEntry.set("orientryamount", amount);
        if (happen != null) {
            expenseEntry.set("travelhappendate", happen);
        }
        String quoteType = expenseEntry.getDataEntityType().getProperty("detailquotetype") == null ? "0"
                : expenseEntry.getString("detailquotetype");
        expenseEntry.set("entryamount", AmountUtils.getCurrencyAmount(amount, expenseEntry.getBigDecimal("exchangerate"),
                AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(targetBill.get("currency"))), quoteType));
        return done;
    }

    /** The rate from an order's currency to the bill's, from the context (looked up and kept there when missing). */
    private static ExchangeRateDataObject rateOf(DynamicObject targetBill, DynamicObject order, OrderExpenseDetailContext context) {
        Long companyId = targetBill.get("company") == null ? Long.valueOf(0L) : ErCommonUtils.getPk(targetBill.get("company"));
        Long billCurrency = targetBill.get("currency") == null ? Long.valueOf(0L) : ErCommonUtils.getPk(targetBill.get("currency"));
        Long orderCurrency = order.get("currency") == null ? billCurrency : ErCommonUtils.getPk(order.get("currency"));
        Object costCompany = order.getDataEntityType().getProperty("expcommitcomnum") == null ? null : order.get("expcommitcomnum");
        Long costCompanyId = costCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);
        Object bizDate = targetBill.get("bizdate");
        ExchangeRateDataKey key = new ExchangeRateDataKey(companyId, costCompanyId, orderCurrency, billCurrency,
                bizDate == null ? new Date() : (Date) bizDate);
        ExchangeRateDataObject rate = context == null ? null : context.getExchangeRates().get(key);
        if (rate == null) {
            rate = new ExchangeRateDataObject(key, CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany,
                    orderCurrency, billCurrency, bizDate));
            if (context != null) {
                context.getExchangeRates().put(rate);
            }
        }
        return rate;
    }
}
