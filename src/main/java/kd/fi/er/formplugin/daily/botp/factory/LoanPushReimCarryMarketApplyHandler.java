/*
 * Carries open balances from market cost apply bills onto reimbursement bills pushed from loan
 * bills. The open balance here is not stored but derived as amount minus linkreimamont.
 * buildApplyBillExpenses adds to the caller's list each entry whose amount exceeds its linked
 * reimbursed amount. builderWriteOffRows then maps traced loan rows to reimbursement bills by
 * apply entry id and appends one writeoffapply row per open entry. Currency, exchange rate, cost
 * dept, company and date come from the bill header, because the loaded entries carry only the
 * expense type and amounts.
 */
package kd.fi.er.formplugin.daily.botp.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 市场费用申请单
 */
public class LoanPushReimCarryMarketApplyHandler implements LoanPushCarryBillHandler {

    /**
     * The entity name used for loading, for the link table lookup, and as the source bill type on
     * each write-off row.
     */
    private static final String OCMEM_MARKETCOST_APPLY = "ocmem_marketcost_apply";

    @Override
    public boolean buildApplyBillExpenses(List<DynamicObject> applyBillExpenses, Set<Long> applyBillIds) {
        boolean applyBillBalanceFlag = false;
        // Header fields such as currency and costdept are loaded because createWriteOffLoanRow
        // reads them from the bill, and only the listed properties are available.
        String selectProperties = "id,billstatus,reason,payuser,settleorgid, exchangerate, costdept, billdate, billno, currency,"
                + "entryentity.id,entryentity.rowexpensetype, entryentity.amount,entryentity.localamount, entryentity.linkreimamont,"
                + " entryentity.locallinkreimamont";

        DynamicObject[] applyBills = BusinessDataServiceHelper.load(OCMEM_MARKETCOST_APPLY,
                selectProperties,
                new QFilter[]{new QFilter("id", "in", applyBillIds)});
        if (applyBills != null && applyBills.length > 0) {
            for (DynamicObject applyBill : applyBills) {
                DynamicObjectCollection entries = applyBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject applyBillExpense : entries) {
                    BigDecimal amount = applyBillExpense.getBigDecimal("amount");
                    BigDecimal linkreimamont = applyBillExpense.getBigDecimal("linkreimamont");

                    // An entry counts as open only when amount is strictly above linkreimamont:
                    // 1000 against 400 is kept, while 1000 against 1000 is not.
                    if (amount.compareTo(linkreimamont) > 0) {
                        applyBillBalanceFlag = true;
                        // Appends to the caller's list without clearing it.
                        applyBillExpenses.add(applyBillExpense);
                    }
                }
            }
        }
        return applyBillBalanceFlag;
    }

    @Override
    public void builderWriteOffRows(List<DynamicObject> applyBillExpenses, List<Long> sourceIds,
                                    List<Long> sourceBillIds, Map<Long, DynamicObject> mapSourceIdToReimburseBills,
                                    EntryType offEntryType) {

        // Passes the loan bill ids together with the loan entry ids. Each returned BFRow pairs a
        // loan entry (getId) with its upstream entry (getSId).
        List<BFRow> sourceRows = BFTrackerServiceHelper.loadSourceRowIds("er_dailyloanbill",
                "expenseentryentity", sourceBillIds.toArray(new Long[0]),
                sourceIds.toArray(new Long[0]), null);
        // The table id of the market apply entry, written into each link subrow.
        Long sourceTableId = EntityMetadataCache.loadTableDefine(
                OCMEM_MARKETCOST_APPLY, "entryentity").getTableId();
        // Keyed by apply entry id, so a later loan row from the same apply entry replaces the
        // earlier row's reimbursement bill.
        Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap<>();
        for (BFRow sourceRow : sourceRows) {
            Long entryId = sourceRow.getId().getEntryId();
            DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(entryId);
            if (reimburseBill == null) continue;
            Long sourceEntryId = sourceRow.getSId().getEntryId();
            reimburseBillEntryRows.put(sourceEntryId, reimburseBill);
        }
        for (DynamicObject applyBillExpense : applyBillExpenses) {
            Long applyBillExpenseId = (Long) applyBillExpense.getPkValue();
            DynamicObject reimburseBill = reimburseBillEntryRows.get(applyBillExpenseId);
            // Skips any apply entry that no traced loan row with a reimbursement bill points to.
            if (reimburseBill == null) continue;

            BigDecimal amount = applyBillExpense.getBigDecimal("amount");
            BigDecimal linkreimamont = applyBillExpense.getBigDecimal("linkreimamont");

            // Repeats the open-balance test, so a fully reimbursed entry never gets a row.
            if (amount.compareTo(linkreimamont) <= 0) continue;
            DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffapply");
            DynamicObject offRow = createWriteOffLoanRow(applyBillExpense, sourceTableId, offEntryType);
            // Numbers the new row after the existing ones, for example seq 4 when three rows are
            // already present.
            offRow.set("seq", offRows.size() + 1);
            offRows.add(offRow);
        }

    }

    private DynamicObject createWriteOffLoanRow(DynamicObject applyExpense, Long sTableId,
                                                EntryType offEntryType) {
        DynamicObject applyBill = (DynamicObject) applyExpense.getParent();
        DynamicObject offRow = new DynamicObject(offEntryType);
        String applybillno = applyBill.getString("billno");
        // The applicant name comes from the bill's payuser.
        String applyperson = applyBill.getDynamicObject("payuser").getString("name");
        Date applybilldate = applyBill.getDate("billdate");
        String applydescription = applyBill.getString("reason");
        DynamicObject applycurrency = applyBill.getDynamicObject("currency");
        DynamicObject entrycostdept = applyBill.getDynamicObject("costdept");
        DynamicObject entrycostcompany = applyBill.getDynamicObject("settleorgid");
        BigDecimal applyexchangerate = applyBill.getBigDecimal("exchangerate");

        // The original-currency balance: amount 1000 with 400 already linked gives 600, which is
        // used both as the balance and as the starting reimbursed amount.
        BigDecimal orgiexpebalanceamount = applyExpense.getBigDecimal("amount").subtract(applyExpense.getBigDecimal("linkreimamont"));

        // The local-currency balance is worked out the same way; for example, localamount 7000
        // minus locallinkreimamont 2800 gives 4200.
        BigDecimal expebalanceamount = applyExpense.getBigDecimal("localamount").subtract(applyExpense.getBigDecimal("locallinkreimamont"));
        DynamicObject rowexpensetype = applyExpense.getDynamicObject("rowexpensetype");
        // The quote type is always fixed at "0" here rather than read from the entry.
        String expquotetype = "0";

        offRow.set("applybillno", applybillno);
        offRow.set("applyperson", applyperson);
        offRow.set("applybilldate", applybilldate);
        offRow.set("applydescription", applydescription);
        offRow.set("applycurrency", applycurrency);
        offRow.set("applycostdept", entrycostdept);
        offRow.set("applycostcompany", entrycostcompany);
        offRow.set("applyexchangerate", applyexchangerate);
        offRow.set("orgiexpebalanceamount", orgiexpebalanceamount);
        offRow.set("expebalanceamount", expebalanceamount);
        offRow.set("reimbursedamount", orgiexpebalanceamount);
        offRow.set("reimbursedcurramount", expebalanceamount);
        offRow.set("sourceapplybillid", applyBill.getPkValue());
        offRow.set("sourceapplyentryid", applyExpense.getPkValue());
        offRow.set("orgfield", entrycostdept);
        // The bill date fills the date field, since no entry-level date is loaded.
        offRow.set("datefield", applybilldate);
        // The expense item is read from the row's expense type and is null when the row has no
        // type.
        offRow.set("expenseitemfield", rowexpensetype == null ? null : rowexpensetype.get("expenseitem"));
        offRow.set("writeoffapplyquotetype", expquotetype);
        offRow.set("sourceapplybilltype", OCMEM_MARKETCOST_APPLY);
        // 子单据体：关联源单行
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffapply_lk");
        // One link subrow with seq 1 records the source table, bill id and entry id, tying this
        // row to its apply entry.
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", Integer.valueOf(1));
        offLinkRow.set("writeoffapply_lk_stableid", sTableId);
        offLinkRow.set("writeoffapply_lk_sbillid", applyBill.getPkValue());
        offLinkRow.set("writeoffapply_lk_sid", applyExpense.getPkValue());
        offLinkRows.add(offLinkRow);
        return offRow;
    }

}
