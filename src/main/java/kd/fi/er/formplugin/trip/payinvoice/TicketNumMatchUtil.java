/*
 * Matches the ticket rows of a bill's entryentity against its invoiceentry rows, then writes
 * matched invoice numbers, invoice amounts and differences back onto both collections and
 * refreshes the form. ticketNumMatch runs a fixed sequence of passes. First it builds lookup
 * indexes, per-parent totals and a per-parent refund flag. Next each row is matched through a
 * candidate lookup and three rules, cross-parent links that break the refund rule are dropped,
 * train rows are summarized per parent, and invoices no row still refers to are unmarked. Two
 * fallback passes then label rows that still have no invoice. Every pass shares one MatchContext,
 * so the order of the calls matters.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static methods: every call to ticketNumMatch builds a new MatchContext and
 * InvoiceIndex, so nothing carries over between calls except what was written onto the data
 * entity.
 */
public class TicketNumMatchUtil {

    /**
     * Priority used by decideWritableOrderType to pick the one order type of a parent that
     * receives the summed train amounts; the earliest present wins, so a parent whose rows have
     * types {G, T} writes to its G row.
     */
    private static final String[] ORDER_TYPE_PRIORITY = {"O", "G", "T", "C", "Q"};

    public static void ticketNumMatch(IDataModel model, IFormView view) {
        // Passing true fetches the live data entity, so every set(...) below changes the bill in
        // place and the view only has to be refreshed at the end.
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");

        InvoiceIndex invoiceIndex = buildInvoiceIndex(invoices);
        List<EntryInfo> entryInfos = buildEntryData(entries);

        // The invoice count sizes the per-invoice maps; the per-parent maps take a smaller derived
        // size.
        MatchContext ctx = new MatchContext(invoices.size());

        // Must run before filterCrossParentByRefundRule and invoiceCanWriteToParent, which read
        // parentHasRefund; unlike the other passes it looks at every row, whatever its service
        // item or operation type.
        recordParentHasRefund(entries, ctx);

        buildParentAmountMap(entries, ctx);

        // Grouping uses only the valid ticket rows from buildEntryData; finalizeEntry reads these
        // groups to collect a parent's order types.
        Map<String, List<EntryInfo>> parentToEntries = groupByParent(entryInfos);
        entries.stream()
                .filter(TicketNumMatchUtil::isTicketEntry)
                .forEach(entry -> matchEntry(entry, invoiceIndex, ctx, parentToEntries));
        // Operation "2" rows read their check bill totals only once every row has been matched.
        applyCheckBillTotals(entries, ctx);

        // Must come after matching, because it reads invoiceParentMap filled by markMatched, and
        // before summarizeTrainByParent, so that invoices removed here are not summed into a
        // parent.
        filterCrossParentByRefundRule(entries, invoices, ctx);

        summarizeTrainByParent(entries, ctx);
        // Runs after the summary because summarizeTrainByParent can clear match flags, and this
        // pass keeps only invoices that are still referenced.
        reAssignInvoiceEntry(invoices, entries, ctx);

        // Both fallback passes run last so they only see rows that remain unmatched; their labels
        // are added to matchedInvoiceSet after reAssignInvoiceEntry has rebuilt it, so they are
        // counted.
        markOffsetPairsAsMatched(entries, ctx);

        markZeroCostChangeAsMatched(entries, ctx);

        refreshViewAndNotify(ctx, view);
    }

    /**
     * Writes the final per check bill totals and differences onto matched operation "2" ticket
     * rows.
     */
    private static void applyCheckBillTotals(DynamicObjectCollection entries, MatchContext ctx) {
        for (DynamicObject entry : entries) {
            if (!isTicketEntry(entry) || !"2".equals(entry.getString("entry_operationtype"))
                    || !entry.getBoolean("match")) {
                continue;
            }
            String checkBillNo = entry.getString("checkingbillnum");
            BigDecimal amt = ctx.invoiceAmountMap.getOrDefault(checkBillNo, BigDecimal.ZERO);
            BigDecimal tax = ctx.invoiceTaxMap.getOrDefault(checkBillNo, BigDecimal.ZERO);
            entry.set("invoicetotalamount", amt);
            entry.set("invoicetax", tax);
            entry.set("invoicedifferent", safeBigDecimal(entry.getBigDecimal("actentryamount")).subtract(amt));
            entry.set("invoicetaxdifferent", safeBigDecimal(entry.getBigDecimal("taxamount")).subtract(tax));
        }
    }

    /**
     * Sums amount and tax per parent order over valid ticket rows, treating null as zero; for
     * example rows of 100 and -30 under P1 give 70. summarizeTrainByParent subtracts the invoice
     * totals from these sums to get the differences.
     */
    private static void buildParentAmountMap(DynamicObjectCollection entries, MatchContext ctx) {
        for (DynamicObject entry : entries) {
            if (!isValidOperation(entry) || !isTicketEntry(entry)) {
                continue;
            }
            String parentOrder = entry.getString("parentordernum");
            if (StringUtils.isBlank(parentOrder)) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("actentryamount");
            BigDecimal tax = entry.getBigDecimal("taxamount");
            ctx.parentAmountMap.merge(parentOrder, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
            ctx.parentTaxMap.merge(parentOrder, tax == null ? BigDecimal.ZERO : tax, BigDecimal::add);
        }
    }

    /**
     * A parent is flagged true once any of its rows has order type "T". put overrides an earlier
     * false and putIfAbsent never overrides an earlier true, so rows O then T and rows T then O
     * both end as true.
     */
    private static void recordParentHasRefund(DynamicObjectCollection entries, MatchContext ctx) {
        for (DynamicObject entry : entries) {
            String parentOrderNum = entry.getString("parentordernum");
            String ordertype = entry.getString("ordertype");
            if (StringUtils.isNotBlank(parentOrderNum)) {
                if ("T".equals(ordertype)) {
                    ctx.parentHasRefund.put(parentOrderNum, true);
                } else {
                    ctx.parentHasRefund.putIfAbsent(parentOrderNum, false);
                }
            }
        }
    }

    /**
     * Uses the same filter as matching, so the groups only hold rows that can be matched.
     */
    private static List<EntryInfo> buildEntryData(DynamicObjectCollection entries) {
        List<EntryInfo> res = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            if (!isValidOperation(entry) || !isTicketEntry(entry)) {
                continue;
            }
            EntryInfo info = EntryInfo.from(entry);
            res.add(info);
        }
        return res;
    }

    /**
     * Rows without a parent are grouped under "" because Collectors.groupingBy throws
     * NullPointerException on a null key.
     */
    private static Map<String, List<EntryInfo>> groupByParent(List<EntryInfo> entryInfos) {
        return entryInfos.stream().collect(
                Collectors.groupingBy(e -> e.parentOrder == null ? "" : e.parentOrder));
    }

    /**
     * Shared state written during matching and read by the later passes; it lives for one
     * ticketNumMatch call.
     */
    static class MatchContext {
        /**
         * Holds distinct invoice numbers, and later the labels, counted in the final notification;
         * reAssignInvoiceEntry replaces its contents.
         */
        Set<String> matchedInvoiceSet;
        /**
         * Parents whose order types have already been collected, so finalizeEntry does that work
         * once per parent.
         */
        Set<String> calcParentSet;
        /**
         * For operation "2" rows the key is the check bill number and values are summed; for other
         * rows the key is parent order plus invoice number and only the first value is kept.
         * invoiceTaxMap uses the same keys.
         */
        Map<String, BigDecimal> invoiceAmountMap;
        Map<String, BigDecimal> invoiceTaxMap;
        Map<String, BigDecimal> parentAmountMap;
        Map<String, BigDecimal> parentTaxMap;
        /**
         * Parent order to the invoice numbers its operation "4" rows matched;
         * summarizeTrainByParent sums over these sets.
         */
        Map<String, Set<String>> parentInvoiceMap;
        /**
         * Invoice numbers whose ordernum fields were already cleared during this run.
         */
        Map<String, String> invoiceInitMap;
        /**
         * Parent order to the set of order types of its valid ticket rows; it is filled only for
         * parents with at least one matched train row.
         */
        Map<String, Set<String>> parentOrderTypes;
        /**
         * Invoice number to the parents of the operation "4" rows that matched it; more than one
         * parent marks a cross-parent invoice.
         */
        Map<String, Set<String>> invoiceParentMap;
        Map<String, Boolean> parentHasRefund;

        MatchContext(int size) {
            // Capacity hints only: 100 invoices give 25 for the parent maps, and 20 invoices give
            // the floor of 16.
            int parentSize = Math.max(size / 4, 16);
            matchedInvoiceSet = new HashSet<>(size);
            calcParentSet = new HashSet<>(parentSize);
            invoiceAmountMap = new HashMap<>(size);
            invoiceTaxMap = new HashMap<>(size);
            parentAmountMap = new HashMap<>(parentSize);
            parentTaxMap = new HashMap<>(parentSize);
            parentInvoiceMap = new HashMap<>(parentSize);
            invoiceInitMap = new HashMap<>(size);
            parentOrderTypes = new HashMap<>(parentSize);
            invoiceParentMap = new HashMap<>(size);
            parentHasRefund = new HashMap<>(parentSize);
        }

        /**
         * An unknown parent, including null, counts as having no refund.
         */
        boolean parentHasRefund(String parent) {
            return parentHasRefund.getOrDefault(parent, false);
        }
    }

    /**
     * Every invoice goes into the passenger/number index. A non-blank number of six or more
     * characters is also keyed by its last six characters, and a shorter one by the whole number;
     * for example "12345678" is keyed "345678" and "1234" goes to the short index. Blank numbers
     * appear only in the first index.
     */
    private static InvoiceIndex buildInvoiceIndex(DynamicObjectCollection invoices) {
        InvoiceIndex index = new InvoiceIndex();
        for (DynamicObject inv : invoices) {
            String invoiceNo = inv.getString("invoiceno");
            String passenger = inv.getString("passengername");
            String flightTrain = inv.getString("flighttrainnums");
            // The NUL separator keeps passenger and number from running together; a null field
            // becomes the text "null" here and in findCandidateInvoices alike, so the keys stay
            // comparable.
            String userVendorKey = passenger + "\0" + flightTrain;
            index.userVendorIndex.computeIfAbsent(userVendorKey, k -> new ArrayList<>()).add(inv);

            if (StringUtils.isNotBlank(invoiceNo)) {
                if (invoiceNo.length() >= 6) {
                    String suffix = invoiceNo.substring(invoiceNo.length() - 6);
                    index.ticketNoSuffixIndex.computeIfAbsent(suffix, k -> new ArrayList<>()).add(inv);
                } else {
                    index.shortTicketNoIndex.computeIfAbsent(invoiceNo, k -> new ArrayList<>()).add(inv);
                }
            }
        }
        return index;
    }

    /**
     * Lists keep invoice order and allow several invoice rows with the same key.
     */
    static class InvoiceIndex {
        Map<String, List<DynamicObject>> userVendorIndex = new HashMap<>(64);
        Map<String, List<DynamicObject>> ticketNoSuffixIndex = new HashMap<>(64);
        Map<String, List<DynamicObject>> shortTicketNoIndex = new HashMap<>(16);
    }

    /**
     * Clears the row's previous result, gathers candidates and tries each one against the three
     * rules, then records the outcome. An invoice number already matched for this row is skipped,
     * so duplicate invoice rows with one number count once per row. Candidates come out of a
     * HashSet, so their order is not fixed.
     */
    private static void matchEntry(DynamicObject entry, 
                                  InvoiceIndex invoiceIndex, 
                                  MatchContext ctx,
                                  Map<String, List<EntryInfo>> parentToEntries) {
        if (!isValidOperation(entry)) {
            return;
        }
        // Only the invoice fields and amounts are reset here; finalizeEntry always sets the match
        // flag.
        resetEntry(entry);
        EntryInfo info = EntryInfo.from(entry);
        Set<String> matchedInvoiceNos = new HashSet<>();
        boolean matched = false;

        List<DynamicObject> candidates = findCandidateInvoices(info, invoiceIndex);

        for (DynamicObject invoice : candidates) {
            // The first time any row reaches an invoice, its old ordernum tags are dropped. Tags
            // added by earlier rows in this run are kept, and invoices that are never a candidate
            // keep theirs until reAssignInvoiceEntry.
            initInvoiceOnce(invoice, ctx);
            if (matchedInvoiceNos.contains(invoice.getString("invoiceno"))) {
                continue;
            }
            // Short-circuiting lets at most one rule apply to each invoice, so markMatched runs
            // once per row and invoice pair.
            if (matchByTicketNo(invoice, info, ctx, matchedInvoiceNos) ||
                    matchFlightRule(invoice, info, ctx, matchedInvoiceNos) ||
                    matchTrainRule(invoice, info, ctx, matchedInvoiceNos)) {
                matched = true;
            }
        }
        finalizeEntry(entry, info, matched, matchedInvoiceNos, ctx, parentToEntries);
    }

    /**
     * Row fields read once per match. Amounts default to zero and cities are normalized. The
     * depart date is formatted with the same TripCommonUtil call as the invoice carrier date, so
     * the two can be compared as strings.
     */
    static class EntryInfo {
        String userName;
        String vendor;
        String ticketNo;
        String parentOrder;
        String orderType;
        String checkBillNo;
        String departDateStr;
        BigDecimal amount;
        BigDecimal tax;
        String fromCity;
        String toCity;
        String fromCityNormalized;
        String toCityNormalized;
        String opType;
        boolean travelBill;

        static EntryInfo from(DynamicObject e) {
            EntryInfo i = new EntryInfo();
            i.opType = e.getString("entry_operationtype");
            i.ticketNo = e.getString("ticketnum");
            // A blank vendor becomes the literal "entryVendorname", which is what is compared with
            // the invoice's flighttrainnums.
            i.vendor = defaultIfBlank(e.getString("vendorname"), "entryVendorname");
            i.parentOrder = e.getString("parentordernum");
            i.orderType = e.getString("ordertype");
            i.checkBillNo = e.getString("checkingbillnum");
            i.amount = e.getBigDecimal("actentryamount") == null ? BigDecimal.ZERO : e.getBigDecimal("actentryamount");
            i.tax = e.getBigDecimal("taxamount") == null ? BigDecimal.ZERO : e.getBigDecimal("taxamount");
            i.fromCity = e.getString("fromcity");
            i.toCity = e.getString("tocity");
            i.fromCityNormalized = normalizeCity(i.fromCity);
            i.toCityNormalized = normalizeCity(i.toCity);
            i.travelBill = e.getBoolean("travelbill");
            Date d = e.getDate("departtime");
            i.departDateStr = d == null ? null : TripCommonUtil.DateToShortStr(d);
            DynamicObject user = e.getDynamicObject("user");
            // Without a user the name is the literal "entryUserName"; otherwise it is the
            // localized name value, which is compared with passengername.
            i.userName = user == null ? "entryUserName" : user.getLocaleString("name").getLocaleValue();
            return i;
        }
    }

    /**
     * Matches when the invoice number ends with the row's ticket number, for example ticket
     * "5678901" and invoice "0012345678901". It applies only to travel-bill rows or operation "4"
     * rows. The invoice's offsetamount is passed as the tax value.
     */
    private static boolean matchByTicketNo(DynamicObject invoice, 
                                          EntryInfo info, 
                                          MatchContext ctx,
                                          Set<String> matchedNos) {
        String invoiceno = invoice.getString("invoiceno");
        if (!StringUtils.isBlank(info.ticketNo) &&
                !StringUtils.isBlank(invoiceno) &&
                invoiceno.endsWith(info.ticketNo) &&
                (info.travelBill || "4".equals(info.opType))) {
            markMatched(invoice, info, ctx, matchedNos, 
                    safeBigDecimal(invoice.getBigDecimal("totalamount")),
                    safeBigDecimal(invoice.getBigDecimal("offsetamount")));
            return true;
        }
        return false;
    }

    /**
     * Only operation "2" travel-bill rows qualify, and passenger, number and date must all be
     * equal; a missing date on either side never matches, because equals against null is false.
     */
    private static boolean matchFlightRule(DynamicObject invoice, 
                                          EntryInfo info, 
                                          MatchContext ctx,
                                          Set<String> matchedNos) {
        if (!"2".equals(info.opType)) {
            return false;
        }
        if (info.travelBill &&
                Objects.equals(info.userName, invoice.getString("passengername")) &&
                Objects.equals(info.vendor, invoice.getString("flighttrainnums")) &&
                info.departDateStr != null &&
                info.departDateStr.equals(getInvoiceDate(invoice))) {
            markMatched(invoice, info, ctx, matchedNos,
                    safeBigDecimal(invoice.getBigDecimal("totalamount")),
                    safeBigDecimal(invoice.getBigDecimal("offsetamount")));
            return true;
        }
        return false;
    }

    /**
     * Operation "4" rows need no travel-bill flag but must also agree on the normalized from and
     * to cities. normalizeCity never returns null, so equals cannot throw, and two missing cities
     * compare equal.
     */
    private static boolean matchTrainRule(DynamicObject invoice, 
                                         EntryInfo info, 
                                         MatchContext ctx,
                                         Set<String> matchedNos) {
        if (!"4".equals(info.opType)) {
            return false;
        }
        String invoiceFromCity = normalizeCity(invoice.getString("invoicefromcity"));
        String invoiceToCity = normalizeCity(invoice.getString("invoicetocity"));
        if (Objects.equals(info.userName, invoice.getString("passengername")) &&
                Objects.equals(info.vendor, invoice.getString("flighttrainnums")) &&
                info.fromCityNormalized.equals(invoiceFromCity) &&
                info.toCityNormalized.equals(invoiceToCity) &&
                info.departDateStr != null &&
                info.departDateStr.equals(getInvoiceDate(invoice))) {
            markMatched(invoice, info, ctx, matchedNos,
                    safeBigDecimal(invoice.getBigDecimal("totalamount")),
                    safeBigDecimal(invoice.getBigDecimal("offsetamount")));
            return true;
        }
        return false;
    }

    private static String normalizeCity(String city) {
        // Removes every run of whitespace or ideographic space (U+3000), so " A  B " becomes "AB";
        // null becomes "".
        return city == null ? "" : city.replaceAll("[\\s\\u3000 ]+", "");
    }

    private static boolean isTicketEntry(DynamicObject entry) {
        return "TICKET".equals(entry.getString("serviceitem"));
    }

    /**
     * Only operation types "2" and "4" pass; matching, totals and both fallback passes all rely on
     * this filter.
     */
    private static boolean isValidOperation(DynamicObject entry) {
        String type = entry.getString("entry_operationtype");
        return "2".equals(type) || "4".equals(type);
    }

    /**
     * The four amounts are always zeroed, and the flags decide whether the invoice number fields
     * and the match flag go too. resetEntry uses (false, true), clearInvoiceAmount uses (true,
     * true), and summarizeTrainByParent uses (false, false) so a non-writable row keeps its
     * invoice numbers and match flag.
     */
    private static void clearEntryInvoiceInfo(DynamicObject entry, boolean clearMatch, boolean clearInvoiceNo) {
        if (clearInvoiceNo) {
            entry.set("invoicenum", "");
            entry.set("invoicenum_tag", "");
        }
        entry.set("invoicetotalamount", BigDecimal.ZERO);
        entry.set("invoicetax", BigDecimal.ZERO);
        entry.set("invoicedifferent", BigDecimal.ZERO);
        entry.set("invoicetaxdifferent", BigDecimal.ZERO);
        if (clearMatch) {
            entry.set("match", false);
        }
    }

    private static void resetEntry(DynamicObject entry) {
        clearEntryInvoiceInfo(entry, false, true);
    }

    /**
     * Unions three lookups in a HashSet, so an invoice found twice appears once. A ticket of six
     * or more characters uses the suffix index, then re-checks endsWith on the full ticket. Short
     * invoice numbers are scanned for any non-blank ticket and kept when either string ends with
     * the other, so ticket "123" finds "0123" and ticket "12345678" finds "678". A ticket shorter
     * than six never reaches long invoice numbers through the suffix index. The rules still make
     * the final decision.
     */
    private static List<DynamicObject> findCandidateInvoices(EntryInfo info, InvoiceIndex invoiceIndex) {
        Set<DynamicObject> candidates = new HashSet<>();
        String userVendorKey = info.userName + "\0" + info.vendor;
        List<DynamicObject> byUserVendor = invoiceIndex.userVendorIndex.get(userVendorKey);
        if (byUserVendor != null) {
            candidates.addAll(byUserVendor);
        }
        if (StringUtils.isNotBlank(info.ticketNo)) {
            if (info.ticketNo.length() >= 6) {
                String suffix = info.ticketNo.substring(info.ticketNo.length() - 6);
                List<DynamicObject> byTicketNo = invoiceIndex.ticketNoSuffixIndex.get(suffix);
                if (byTicketNo != null) {
                    for (DynamicObject inv : byTicketNo) {
                        String invoiceNo = inv.getString("invoiceno");
                        if (invoiceNo != null && invoiceNo.endsWith(info.ticketNo)) {
                            candidates.add(inv);
                        }
                    }
                }
            }
            for (Map.Entry<String, List<DynamicObject>> shortEntry : invoiceIndex.shortTicketNoIndex.entrySet()) {
                String invoiceNo = shortEntry.getKey();
                if (invoiceNo.endsWith(info.ticketNo) || info.ticketNo.endsWith(invoiceNo)) {
                    candidates.addAll(shortEntry.getValue());
                }
            }
        }
        return new ArrayList<>(candidates);
    }

    private static void initInvoiceOnce(DynamicObject invoice, MatchContext ctx) {
        String invoiceno = invoice.getString("invoiceno");
        // putIfAbsent returns null only on the first call for a number, so with duplicate invoice
        // rows sharing a number only the first one reached is cleared.
        if (ctx.invoiceInitMap.putIfAbsent(invoiceno, invoiceno) == null) {
            invoice.set("ordernum", "");
            invoice.set("ordernum_tag", "");
        }
    }

    /**
     * Marks the invoice matched and adds the row's check bill number to ordernum_tag without
     * repeats; ordernum holds the tag cut to 50 characters. Amounts for operation "2" are summed
     * per check bill, so invoices of 300 and 200 under bill B give 500. For other rows the first
     * amount per parent and invoice is kept, so one invoice matched by several rows of a parent
     * counts once.
     */
    private static void markMatched(DynamicObject invoice, 
                                    EntryInfo info, 
                                    MatchContext ctx,
                                    Set<String> matchedNos, 
                                    BigDecimal amount, 
                                    BigDecimal tax) {
        String invoiceno = invoice.getString("invoiceno");
        invoice.set("invoicematch", true);
        String newTag = appendToTag(invoice.getString("ordernum_tag"), info.checkBillNo);
        invoice.set("ordernum", getSubStr(newTag, 50));
        invoice.set("ordernum_tag", newTag);
        if ("2".equals(info.opType)) {
            ctx.invoiceAmountMap.merge(info.checkBillNo, amount, BigDecimal::add);
            ctx.invoiceTaxMap.merge(info.checkBillNo, tax, BigDecimal::add);
        } else {
            // The key has no separator; summarizeTrainByParent rebuilds it the same way as parent
            // plus invoice number.
            String key = info.parentOrder + invoiceno;
            ctx.invoiceAmountMap.putIfAbsent(key, amount);
            ctx.invoiceTaxMap.putIfAbsent(key, tax);
        }
        matchedNos.add(invoiceno);
        ctx.matchedInvoiceSet.add(invoiceno);
        // Only train rows with a parent are recorded, which is what makes an invoice count as
        // shared between parents.
        if ("4".equals(info.opType) && StringUtils.isNotBlank(info.parentOrder)) {
            ctx.invoiceParentMap
                .computeIfAbsent(invoiceno, k -> new HashSet<>())
                .add(info.parentOrder);
        }
    }

    /**
     * Wrapping both sides in commas checks whole items: tag "B1,B12" with "B1" stays unchanged,
     * and with "B2" becomes "B1,B12,B2". A blank tag simply becomes the new value.
     */
    private static String appendToTag(String existingTag, String newValue) {
        if (StringUtils.isBlank(existingTag)) {
            return newValue;
        }
        String delimited = "," + existingTag + ",";
        if (delimited.contains("," + newValue + ",")) {
            return existingTag;
        }
        return existingTag + "," + newValue;
    }

    /**
     * Unmatched rows keep the zeroed fields from resetEntry. An operation "2" row reads the total
     * stored for its check bill number, and its difference is its own amount minus that total, for
     * example 520 - 500 = 20. Other rows add their invoices to the parent's set. The first time a
     * parent is seen, the order types of all its valid ticket rows are collected.
     */
    private static void finalizeEntry(DynamicObject entry, 
                                     EntryInfo info, 
                                     boolean matched, 
                                     Set<String> matchedNos,
                                     MatchContext ctx,
                                     Map<String, List<EntryInfo>> parentToEntries) {
        entry.set("match", matched);
        if (!matched) {
            return;
        }
        if ("2".equals(info.opType)) {
            BigDecimal amt = ctx.invoiceAmountMap.getOrDefault(info.checkBillNo, BigDecimal.ZERO);
            BigDecimal tax = ctx.invoiceTaxMap.getOrDefault(info.checkBillNo, BigDecimal.ZERO);
            entry.set("invoicetotalamount", amt);
            entry.set("invoicetax", tax);
            entry.set("invoicedifferent", info.amount.subtract(amt));
            entry.set("invoicetaxdifferent", info.tax.subtract(tax));
        } else {
            ctx.parentInvoiceMap
                .computeIfAbsent(info.parentOrder, k -> new HashSet<>())
                .addAll(matchedNos);

            if (ctx.calcParentSet.add(info.parentOrder)) {
                List<EntryInfo> sameParents = parentToEntries.getOrDefault(info.parentOrder, Collections.emptyList());
                sameParents.forEach(e -> ctx.parentOrderTypes.computeIfAbsent(e.parentOrder, k -> new HashSet<>()).add(e.orderType));
            }
        }
        // Invoice numbers are joined in HashSet order; the display field is cut to 50 characters
        // while the tag keeps the full list.
        String joined = StringUtils.join(matchedNos, ",");
        entry.set("invoicenum", getSubStr(joined, 50));
        entry.set("invoicenum_tag", joined);
    }

    /**
     * Visits every operation "4" ticket row, matched or not. A row is fully cleared when its
     * parent is blank, the parent has no invoices, or the cross-parent check fails. Only the row
     * whose order type wins ORDER_TYPE_PRIORITY receives the parent totals. For example, parent P
     * with an O row of 500 and a G row of 100 totals 600; invoices of 450 and 120 give 570, so a
     * difference of 30 is written on the O row only.
     */
    private static void summarizeTrainByParent(DynamicObjectCollection entries, MatchContext ctx) {
        for (DynamicObject entry : entries) {
            if (!"TICKET".equals(entry.getString("serviceitem")) || !"4".equals(entry.getString("entry_operationtype"))) {
                continue;
            }
            String parent = entry.getString("parentordernum");
            String type = entry.getString("ordertype");
            Set<String> invoices = ctx.parentInvoiceMap.get(parent);
            if (StringUtils.isBlank(parent) || invoices == null || invoices.isEmpty()) {
                clearInvoiceAmount(entry);
                continue;
            }

            String entryInvoiceTag = entry.getString("invoicenum_tag");
            // A row that matched nothing itself is checked against its parent's whole invoice set.
            String invoiceNoTagForCheck = StringUtils.isNotBlank(entryInvoiceTag) 
                ? entryInvoiceTag 
                : String.join(",", invoices);
            
            // clearInvoiceAmount also resets match, so a row matched earlier can end up unmatched
            // here.
            if (!invoiceCanWriteToParent(invoiceNoTagForCheck, parent, ctx)) {
                clearInvoiceAmount(entry);
                continue;
            }

            // decideWritableOrderType returns null for a parent with no collected types, so every
            // row of that parent goes to the clearing branch.
            String writableType = decideWritableOrderType(parent, ctx);
            if (!type.equals(writableType)) {
                clearEntryInvoiceInfo(entry, false, false);
                continue;
            }
                        
            // Amounts come from the parent-plus-invoice keys written by markMatched for non-"2"
            // rows.
            BigDecimal amt = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (String no : invoices) {
                amt = amt.add(ctx.invoiceAmountMap.getOrDefault(parent + no, BigDecimal.ZERO));
                tax = tax.add(ctx.invoiceTaxMap.getOrDefault(parent + no, BigDecimal.ZERO));
            }
            entry.set("invoicetotalamount", amt);
            entry.set("invoicetax", tax);
            entry.set("invoicedifferent",
                ctx.parentAmountMap.getOrDefault(parent, BigDecimal.ZERO).subtract(amt));
            entry.set("invoicetaxdifferent",
                ctx.parentTaxMap.getOrDefault(parent, BigDecimal.ZERO).subtract(tax));
        }
    }

    /**
     * Collects the invoice numbers still referenced by a matched row's tag or by any parent set,
     * and resets every invoice row outside that union to unmatched with empty ordernum fields.
     * Parent sets count even when summarizeTrainByParent cleared the rows that matched them.
     * matchedInvoiceSet is then replaced by the union, so the notification counts only surviving
     * invoices.
     */
    private static void reAssignInvoiceEntry(DynamicObjectCollection invoices, DynamicObjectCollection entries, MatchContext ctx) {
        Set<String> allMatchedInvoice = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("match")) {
                allMatchedInvoice.addAll(splitInvoiceNos(entry.getString("invoicenum_tag")));
            }
        }
        for (Set<String> invoiceNos : ctx.parentInvoiceMap.values()) {
            allMatchedInvoice.addAll(invoiceNos);
        }
        List<DynamicObject> notMactchInvoiceEntrys = invoices.stream().filter(obj -> !allMatchedInvoice.contains(obj.getString("invoiceno"))).collect(Collectors.toList());
        for (DynamicObject entry : notMactchInvoiceEntrys) {
            entry.set("invoicematch", false);
            entry.set("ordernum", "");
            entry.set("ordernum_tag", "");
        }
        ctx.matchedInvoiceSet.clear();
        ctx.matchedInvoiceSet.addAll(allMatchedInvoice);
    }

    private static void clearInvoiceAmount(DynamicObject entry) {
        clearEntryInvoiceInfo(entry, true, true);
    }

    /**
     * Within each parent, pairs still-unmatched valid ticket rows whose amounts are equal in size
     * and opposite in sign, and marks both with a localized label instead of an invoice number.
     * Pairs follow row order, so +80, -80, +80 pairs the first two and leaves the last one
     * unmatched. The label goes into matchedInvoiceSet once, however many pairs there are.
     */
    private static void markOffsetPairsAsMatched(DynamicObjectCollection entries, MatchContext ctx) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> ticketByParent = new HashMap<>();
        for (DynamicObject entry : entries) {
            if (!isTicketEntry(entry) || !isValidOperation(entry)) {
                continue;
            }
            String parent = entry.getString("parentordernum");
            if (StringUtils.isBlank(parent)) {
                continue;
            }
            if (Boolean.TRUE.equals(entry.getBoolean("match"))) {
                continue;
            }
            ticketByParent.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry);
        }
        String label = ResManager.loadKDString("一正一负订单无票", "TicketNumberMatchUtil_1",
            "fi-er-formplugin", new Object[0]);
        for (Map.Entry<String, List<DynamicObject>> mapEntry : ticketByParent.entrySet()) {
            List<DynamicObject> group = mapEntry.getValue();
            if (group.size() < 2) {
                continue;
            }
            Map<BigDecimal, List<Integer>> absBucket = new HashMap<>();
            for (int i = 0; i < group.size(); i++) {
                BigDecimal amt = group.get(i).getBigDecimal("actentryamount");
                // Null and zero amounts have no sign to pair and are left out.
                if (amt == null || amt.signum() == 0) {
                    continue;
                }
                // BigDecimal.equals compares scale, so 80.00 and -80.0 land in different buckets
                // and do not pair.
                absBucket.computeIfAbsent(amt.abs(), k -> new ArrayList<>()).add(i);
            }
            Set<Integer> paired = new HashSet<>();
            for (List<Integer> bucket : absBucket.values()) {
                if (bucket.size() < 2) {
                    continue;
                }
                List<Integer> positives = new ArrayList<>();
                List<Integer> negatives = new ArrayList<>();
                for (int idx : bucket) {
                    BigDecimal amt = group.get(idx).getBigDecimal("actentryamount");
                    if (amt.signum() > 0) {
                        positives.add(idx);
                    } else {
                        negatives.add(idx);
                    }
                }
                int pairCount = Math.min(positives.size(), negatives.size());
                for (int p = 0; p < pairCount; p++) {
                    int pi = positives.get(p);
                    int ni = negatives.get(p);
                    if (paired.contains(pi) || paired.contains(ni)) {
                        continue;
                    }
                    paired.add(pi);
                    paired.add(ni);

                    DynamicObject entryP = group.get(pi);
                    DynamicObject entryN = group.get(ni);

                    entryP.set("match", true);
                    entryP.set("invoicenum", label);
                    entryP.set("invoicenum_tag", label);

                    entryN.set("match", true);
                    entryN.set("invoicenum", label);
                    entryN.set("invoicenum_tag", label);
                    ctx.matchedInvoiceSet.add(label);
                }
            }
        }
    }

    /**
     * Marks an unmatched "O" row with a localized label when its parent has a "G" row with a zero
     * or null amount for the same user primary key and the same normalized from and to cities.
     * Each O row stops at its first such G row, one G row can serve several O rows, and G rows are
     * never marked themselves.
     */
    private static void markZeroCostChangeAsMatched(DynamicObjectCollection entries, MatchContext ctx) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> unmatchedOrigByParent = new HashMap<>();
        Map<String, List<DynamicObject>> zeroChangeByParent = new HashMap<>();
        for (DynamicObject entry : entries) {
            if (!isTicketEntry(entry) || !isValidOperation(entry)) {
                continue;
            }
            String parent = entry.getString("parentordernum");
            if (StringUtils.isBlank(parent)) {
                continue;
            }
            String orderType = entry.getString("ordertype");
            // G rows are collected whether or not they matched an invoice.
            if ("O".equals(orderType) && !Boolean.TRUE.equals(entry.getBoolean("match"))) {
                unmatchedOrigByParent.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry);
            } else if ("G".equals(orderType)) {
                BigDecimal amt = entry.getBigDecimal("actentryamount");
                // actentryamount 可能为 0 或空（0费用改签）
                if (amt == null || amt.signum() == 0) {
                    zeroChangeByParent.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry);
                }
            }
        }
        String label = ResManager.loadKDString("0费用改签无发票", "TicketNumberMatchUtil_2",
            "fi-er-formplugin", new Object[0]);
        for (Map.Entry<String, List<DynamicObject>> mapEntry : unmatchedOrigByParent.entrySet()) {
            String parent = mapEntry.getKey();
            List<DynamicObject> zeroChangeEntries = zeroChangeByParent.get(parent);
            if (zeroChangeEntries == null || zeroChangeEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject entryO : mapEntry.getValue()) {
                DynamicObject userO = entryO.getDynamicObject("user");
                // Users are compared by primary key, and two rows without a user count as the same
                // user.
                Object userOPk = userO == null ? null : userO.getPkValue();
                String fromO = normalizeCity(entryO.getString("fromcity"));
                String toO = normalizeCity(entryO.getString("tocity"));
                for (DynamicObject entryG : zeroChangeEntries) {
                    DynamicObject userG = entryG.getDynamicObject("user");
                    Object userGPk = userG == null ? null : userG.getPkValue();
                    if (!Objects.equals(userOPk, userGPk)) {
                        continue;
                    }
                    String fromG = normalizeCity(entryG.getString("fromcity"));
                    String toG = normalizeCity(entryG.getString("tocity"));
                    if (!fromO.equals(fromG) || !toO.equals(toG)) {
                        continue;
                    }
                    entryO.set("match", true);
                    entryO.set("invoicenum", label);
                    entryO.set("invoicenum_tag", label);
                    ctx.matchedInvoiceSet.add(label);
                    break;
                }
            }
        }
    }

    /**
     * Both grids are refreshed so the in-place changes show; the notification count is the size of
     * matchedInvoiceSet, passed as the argument for %s.
     */
    private static void refreshViewAndNotify(MatchContext ctx, IFormView view) {
        view.updateView("entryentity");
        view.updateView("invoiceentry");
        view.showTipNotification(ResManager.loadKDString("发票明细匹配完成，匹配成功 %s 张。",
            "CheckingPayBillEditPlugin_11", "fi-er-formplugin",
            ctx.matchedInvoiceSet.size()));
    }

    /**
     * Formats the carrier date with the same call as EntryInfo's depart date, so the strings
     * compare directly; a missing date gives null and no date rule can match.
     */
    private static String getInvoiceDate(DynamicObject invoice) {
        Date d = invoice.getDate("carrierdate");
        return d == null ? null : TripCommonUtil.DateToShortStr(d);
    }

    private static String defaultIfBlank(String v, String def) {
        return StringUtils.isBlank(v) ? def : v;
    }

    /**
     * Null passes through; a 60-character string is cut to its first 50 characters.
     */
    private static String getSubStr(String s, int len) {
        return s != null && s.length() > len ? s.substring(0, len) : s;
    }

    private static BigDecimal safeBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns the first type in ORDER_TYPE_PRIORITY present for the parent, or null when none is
     * present or the parent was never collected.
     */
    private static String decideWritableOrderType(String parentOrder, MatchContext ctx) {
        Set<String> types = ctx.parentOrderTypes.get(parentOrder);
        if (types == null) {
            return null;
        }
        for (String type : ORDER_TYPE_PRIORITY) {
            if (types.contains(type)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Only invoices linked to more than one parent can block. For such an invoice the parent is
     * rejected if it has no collected types, or if its types include "T" while not every linked
     * parent has a refund. For example, with X linked to P1 (types include T) and P2 (no refund),
     * P1 is rejected and P2 is allowed.
     */
    private static boolean invoiceCanWriteToParent(String invoiceNoTag, String parentOrder, MatchContext ctx) {
        Set<String> invoiceNos = splitInvoiceNos(invoiceNoTag);
        
        for (String invoiceNo : invoiceNos) {
            Set<String> parents = ctx.invoiceParentMap.get(invoiceNo);
            if (parents == null || parents.size() <= 1) {
                continue;
            }
            Set<String> types = ctx.parentOrderTypes.get(parentOrder);
            if (types == null) {
                return false;
            }
            boolean allHasRefund = true;
            for (String parent : parents) {
                if (!ctx.parentHasRefund(parent)) {
                    allHasRefund = false;
                    break;
                }
            }
            if (!allHasRefund && types.contains("T")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims items, drops blanks and removes duplicates; blank input gives an empty, modifiable
     * set.
     */
    private static Set<String> splitInvoiceNos(String invoiceNo) {
        if (StringUtils.isBlank(invoiceNo)) {
            return new HashSet<>();
        }
        return Arrays.stream(invoiceNo.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * For each invoice linked to several parents, keeps the parents whose refund flag equals the
     * invoice's own refund state and unlinks the rest. Unlinking removes the invoice from those
     * parents' rows, removes each row's check bill from the invoice tag unless a row of another
     * parent with that check bill still carries the invoice (unmarking the invoice once the tag is
     * empty) and removes it from the parent's set. If no parent agrees, nothing
     * changes. For example, a refund invoice linked to P1 (refund) and P2 (no refund) leaves only
     * P1.
     */
    private static void filterCrossParentByRefundRule(DynamicObjectCollection entries, 
                                                      DynamicObjectCollection invoices, 
                                                      MatchContext ctx) {
        // On duplicate invoice numbers the first row wins; without the merge function toMap would
        // throw IllegalStateException.
        Map<String, DynamicObject> invoiceLookup = invoices.stream()
                .filter(inv -> StringUtils.isNotBlank(inv.getString("invoiceno")))
                .collect(Collectors.toMap(inv -> inv.getString("invoiceno"), inv -> inv, (a, b) -> a));

        // The entry list is copied, but each value is the live set stored in invoiceParentMap.
        List<Map.Entry<String, Set<String>>> snapshot = new ArrayList<>(ctx.invoiceParentMap.entrySet());
        for (Map.Entry<String, Set<String>> mapEntry : snapshot) {
            String invoiceNo = mapEntry.getKey();
            Set<String> parents = mapEntry.getValue();
            if (parents.size() <= 1) {
                continue;
            }
            DynamicObject invoice = invoiceLookup.get(invoiceNo);
            if (invoice == null) {
                continue;
            }
            boolean isRefund = isRefundInvoice(invoice);
            Set<String> validParents = new HashSet<>();
            for (String parent : parents) {
                boolean parentRefund = ctx.parentHasRefund(parent);
                if (isRefund == parentRefund) {
                    validParents.add(parent);
                }
            }
            if (validParents.isEmpty()) {
                continue;
            }

            Set<String> invalidParents = new HashSet<>(parents);
            invalidParents.removeAll(validParents);
            if (invalidParents.isEmpty()) {
                continue;
            }
            
            // Scans every row of an invalid parent that carries the invoice, whatever its service
            // item.
            for (DynamicObject entry : entries) {
                String entryParent = entry.getString("parentordernum");
                if (!invalidParents.contains(entryParent)) {
                    continue;
                }
                String invoiceNumTag = entry.getString("invoicenum_tag");
                Set<String> entryInvoiceNos = splitInvoiceNos(invoiceNumTag);
                if (!entryInvoiceNos.contains(invoiceNo)) {
                    continue;
                }
                String checkBillNo = entry.getString("checkingbillnum");
                if (StringUtils.isNotBlank(checkBillNo) && invoice != null) {
                    String oldTag = invoice.getString("ordernum_tag");
                    boolean stillUsed = false;
                    for (DynamicObject other : entries) {
                        if (!invalidParents.contains(other.getString("parentordernum"))
                                && checkBillNo.equals(other.getString("checkingbillnum"))
                                && splitInvoiceNos(other.getString("invoicenum_tag")).contains(invoiceNo)) {
                            stillUsed = true;
                            break;
                        }
                    }
                    if (StringUtils.isNotBlank(oldTag) && !stillUsed) {
                        // Items are not trimmed here, and the HashSet can reorder the rebuilt tag.
                        Set<String> billNos = new HashSet<>(Arrays.asList(oldTag.split(",")));
                        billNos.remove(checkBillNo);
                        String newTag = String.join(",", billNos);
                        invoice.set("ordernum", getSubStr(newTag, 50));
                        invoice.set("ordernum_tag", newTag);
                        
                        if (billNos.isEmpty()) {
                            invoice.set("invoicematch", false);
                        }
                    }
                }
                entryInvoiceNos.remove(invoiceNo);
                if (entryInvoiceNos.isEmpty()) {
                    // A row left with no invoices is fully cleared, including its match flag.
                    clearInvoiceAmount(entry);
                } else {
                    String joined = String.join(",", entryInvoiceNos);
                    entry.set("invoicenum", getSubStr(joined, 50));
                    entry.set("invoicenum_tag", joined);
                }
                Set<String> parentInvoices = ctx.parentInvoiceMap.get(entryParent);
                if (parentInvoices != null) {
                    parentInvoices.remove(invoiceNo);
                }
            }
            // This changes the set held in invoiceParentMap, so invoiceCanWriteToParent later sees
            // only the surviving parents.
            parents.removeAll(invalidParents);
        }
    }

    /**
     * True only when ticketchanges is exactly "4"; any other or missing value counts as not a
     * refund.
     */
    private static boolean isRefundInvoice(DynamicObject invoice) {
        return "4".equals(invoice.getString("ticketchanges"));
    }
}
