/*
 * Fills the withholding entry of target bills during a BOTP push. After source rows are read, it
 * loads approved, not-written-off withholding bills whose expense entries point at those source
 * bills and carry positive balances. After links are created, it traces each target writeoffmoney
 * row back to its source entry and asks the business-flow tracker which withholding entries were
 * pushed from that same entry. It then appends one withholding row per such entry to the matching
 * target bill. The loaded bills are kept in a field, so afterGetSourceData must run before
 * afterCreateLink in the same conversion.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class WithholdingToReimBotpPlugin  extends AbstractConvertPlugIn {
    /**
     * Row type of the target withholdingentry. It is assigned at the start of buildWhEntrys, and
     * createWithholdinLoanRow needs it to create rows, so rows can only be built after that
     * assignment.
     */
    private EntryType withholdingEntryType;

    /**
     * createWithholdinLoanRow reads its values from bills loaded with these fields, so any field
     * it reads must also be listed here.
     */
    protected static String getWithholdingBillSelectedFields() {
        return String.join(",",
            "id",
            "billno",
            "applier",
            "description",
            "bizdate",
            "billstatus",
            "currency",
            "costcompany",
            "costdept",
            "expenseentryentity.entrycostdept",
            "expenseentryentity.entrycostcompany",
            "expenseentryentity.id",
            "expenseentryentity.expenseitem",
            "expenseentryentity.wbsrcbillno",
            "expenseentryentity.orgiexpebalanceamount",
            "expenseentryentity.expebalanceamount",
            "expenseentryentity.reimbursedamount",
            "expenseentryentity.reimbursedcurramount",
            "expenseentryentity.entrycurrency",
            "expenseentryentity.exchangerate",
            "expenseentryentity.std_entrycostcenter",
            "expenseentryentity.entrydesc",
            "expenseentryentity.wbsrcbillid",
            "expenseentryentity.wbsrcentryid",
            "expenseentryentity.expquotetype",
            "wlunit",
            "wltype",
            "entrywltype",
            "entrywlunit",
            "withholdingtype");
    }

    /**
     * Loaded in afterGetSourceData and consumed in afterCreateLink. It stays null if the first
     * callback never ran, and then the build step does nothing.
     */
    protected DynamicObject[] withholdingBills = null;
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        List<DynamicObject> selectedRows = e.getSourceRows();
        // Source bill ids, matched against each withholding entry's wbsrcbillid. The remaining
        // filters also require status E, positive original and local balances, and iswriteoff
        // false.
        List<Object> pkLists = selectedRows.stream().map(l -> l.get("id")).collect(Collectors.toList());
        withholdingBills = BusinessDataServiceHelper.load(
            "er_withholdingbill",
            getWithholdingBillSelectedFields(),
            new QFilter[] { new QFilter("expenseentryentity.wbsrcbillid", "in", pkLists)
                ,new QFilter("billstatus", "=", "E")
                ,new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO)
                ,new QFilter("expenseentryentity.expebalanceamount", ">", BigDecimal.ZERO)
                ,new QFilter("iswriteoff", "=", Boolean.FALSE)
            }
        );
    }
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        // Target entities are gathered at the writeoffmoney entry level, so each element is one
        // target row whose parent is the target bill.
        ExtendedDataEntity[] expDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffmoney");
        buildWithholdingEntrys(expDataEntities, withholdingBills);
    }
    private void buildWithholdingEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] withholdingBills) {
        // Does nothing when there are no target rows or when no withholding bill qualified.
        if (entitiesData != null && entitiesData.length >= 1 && withholdingBills != null && withholdingBills.length >= 1) {
            this.buildWhEntrys(entitiesData, withholdingBills, "er_withholdingbill");
        }
    }
    /**
     * Works in three passes: target row to source entry, then source entry to its downstream
     * withholding entries through the tracker, then each withholding entry to a new row on its
     * target bill.
     */
    private void buildWhEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] withholdingBills, String withholdingBillFormId) {
        this.withholdingEntryType = (EntryType)this.getTgtMainType().getAllEntities().get("withholdingentry");
        List<Long> sourceIds = new ArrayList<>();
        Map<Long, DynamicObject> mapSourceIdToPublicBills = new HashMap<>();
        for (ExtendedDataEntity entity : entitiesData) {
            DynamicObjectCollection linkRows = entity.getDataEntity().getDynamicObjectCollection("writeoffmoney_lk");
            for (DynamicObject linkRow : linkRows) {
                Long sourceId = linkRow.getLong("writeoffmoney_lk_sid");
                // Link rows with no source id (null or 0) cannot be traced, so they are ignored.
                if (sourceId == null || sourceId == 0L)
                    continue;
                sourceIds.add(sourceId);
                // Keyed by source entry id. If two target bills link the same source entry, the
                // later bill overwrites the earlier one.
                mapSourceIdToPublicBills.put(sourceId, (DynamicObject) entity.getDataEntity().getParent());
            }
        }
        // Fetches every downstream row created from these source expense entries, whatever the
        // target bill type.
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(this.getSrcMainType().getName(), "expenseentryentity", sourceIds.toArray(new Long[0]));
        Long withholdingBillTableId = EntityMetadataCache.loadTableDefine(withholdingBillFormId, "expenseentryentity").getTableId();
        Map<Long, DynamicObject> publicreimBillEntryRows = new HashMap<>(targetRows.size());
        for (BFRow targetRow : targetRows) {
            // Keeps only downstream rows stored in the withholding bill's expense entry table and
            // drops links to other bill types.
            if (!withholdingBillTableId.equals(targetRow.getId().getTableId())) {
                continue;
            }
            Long sourceEntryId = targetRow.getSId().getEntryId();
            DynamicObject publicReimBill = mapSourceIdToPublicBills.get(sourceEntryId);
            if (publicReimBill == null) {
                continue;
            }
            Long targetEntryId = targetRow.getId().getEntryId();
            // Maps each withholding entry id to the target bill that should receive it.
            publicreimBillEntryRows.put(targetEntryId, publicReimBill);
        }
        // For each target bill, holds the whsrcentryid values already present. The set is built
        // lazily from the bill's existing rows and grows as rows are added.
        Map<DynamicObject, Set<Long>> existingEntryIdCache = new HashMap<>(entitiesData.length);
        for (DynamicObject srcBill : withholdingBills) {
            DynamicObjectCollection withholdingBillEntrys = srcBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject withholdingBillEntry : withholdingBillEntrys) {
                Long srcOfTgtBillExpenseId = (Long) withholdingBillEntry.getPkValue();
                DynamicObject publicReimburseBill = publicreimBillEntryRows.get(srcOfTgtBillExpenseId);
                // Withholding entries not traced to any target row in this conversion are skipped.
                if (publicReimburseBill == null) {
                    continue;
                }
                Set<Long> existingIds = existingEntryIdCache.computeIfAbsent(publicReimburseBill, bill -> {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection("withholdingentry");
                    Set<Long> idSet = new HashSet<>(rows.size());
                    for (DynamicObject row : rows) {
                        idSet.add(row.getLong("whsrcentryid"));
                    }
                    return idSet;
                });
                // add returns false for an entry id already on the bill, so each withholding entry
                // is appended at most once per bill, even when several target rows lead to it.
                if (existingIds.add(srcOfTgtBillExpenseId)) {
                    DynamicObjectCollection offRows = publicReimburseBill.getDynamicObjectCollection("withholdingentry");
                    DynamicObject offRow = createWithholdinLoanRow(withholdingBillEntry, withholdingBillTableId, withholdingBillFormId);
                    // seq follows the current row count. For example, a bill already holding two
                    // withholding rows gives the new row seq 3.
                    offRow.set("seq", offRows.size() + 1);
                    offRows.add(offRow);
                }
            }
        }
    }

    /**
     * Copies header values (bill number, applier name, date, description, type) and entry values
     * (cost dept and company, currency, rate, item, balances, counterparty) from one withholding
     * entry into a new target row.
     */
    private DynamicObject createWithholdinLoanRow(DynamicObject withholdingBillEntry, Long withholdingBillTableId, String entityName) {
        DynamicObject entryRow = new DynamicObject(this.withholdingEntryType);
        DynamicObject withholdingBill = (DynamicObject) withholdingBillEntry.getParent();

        String billno = withholdingBill.getString("billno");
        DynamicObject entrycostdept = withholdingBillEntry.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = withholdingBillEntry.getDynamicObject("entrycostcompany");
        String applierName = withholdingBill.getDynamicObject("applier").getString("name");
        Date projApplyDate = withholdingBill.getDate("bizdate");
        String projDescription = withholdingBill.getString("description");
        DynamicObject projCurrency = withholdingBillEntry.getDynamicObject("entrycurrency");
        DynamicObject projExpenseitem = withholdingBillEntry.getDynamicObject("expenseitem");
        BigDecimal exchangerate = withholdingBillEntry.getBigDecimal("exchangerate");
        BigDecimal orgiExpeBalanceAmount = withholdingBillEntry.getBigDecimal("orgiexpebalanceamount");
        BigDecimal curExpeBalanceAmount = withholdingBillEntry.getBigDecimal("expebalanceamount");
        String expquotetype = withholdingBillEntry.getString("expquotetype");
        String entrywltype = withholdingBillEntry.getString("entrywltype");
        DynamicObject entrywlunit = withholdingBillEntry.getDynamicObject("entrywlunit");

        entryRow.set("whsrcbilltype", "er_withholdingbill");
        entryRow.set("whbillpayertype", entrywltype);
        entryRow.set("whbillpayerid", entrywlunit);
        entryRow.set("whentrycostdeptid", entrycostdept);
        entryRow.set("whentrycostcompanyid", entrycostcompany);
        entryRow.set("withholdingbillno", billno);
        entryRow.set("whpayername", applierName);
        entryRow.set("whbizdate", projApplyDate);
        entryRow.set("whdescription", projDescription);
        entryRow.set("whcurrency", projCurrency);
        entryRow.set("whexchangerate", exchangerate);
        entryRow.set("orgiwhbalanceamount", orgiExpeBalanceAmount);
        entryRow.set("whbalanceamount", curExpeBalanceAmount);
        // The reimbursed amounts start equal to the full original and local balances, so by
        // default the whole remaining balance is offset.
        entryRow.set("whbursedamount", orgiExpeBalanceAmount);
        entryRow.set("whbursedcurramount", curExpeBalanceAmount);
        entryRow.set("whsrcbillid", withholdingBill.getPkValue());
        entryRow.set("whsrcentryid", withholdingBillEntry.getPkValue());
        entryRow.set("whitemid", projExpenseitem);
        entryRow.set("whquotetype", expquotetype);
        entryRow.set("withholdingtype", withholdingBill.getDynamicObject("withholdingtype"));

        // A single link row records the source table, bill and entry ids, tying the new row back
        // to the withholding entry it came from.
        DynamicObjectCollection offLinkRows = entryRow.getDynamicObjectCollection("withholdingentry_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("withholdingentry_lk_stableid", withholdingBillTableId);
        offLinkRow.set("withholdingentry_lk_sbillid", withholdingBill.getPkValue());
        offLinkRow.set("withholdingentry_lk_sid", withholdingBillEntry.getPkValue());
        offLinkRows.add(offLinkRow);
        return entryRow;
    }
}
