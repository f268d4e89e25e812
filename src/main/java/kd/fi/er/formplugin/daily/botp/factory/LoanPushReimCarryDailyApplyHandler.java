/*
 * Carries open balances from daily expense apply bills onto reimbursement bills pushed from loan
 * bills. buildApplyBillExpenses loads the given apply bills and adds to the caller's list every
 * expense entry whose original-currency balance is above zero. builderWriteOffRows then reads that
 * same list. It traces each loan expense row back to its upstream apply entry, keys the matching
 * reimbursement bill by that apply entry id, and appends one writeoffapply row with a link subrow
 * for each open apply entry. Call buildApplyBillExpenses first, since an empty list makes the
 * second step add nothing.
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
 * 日常费用申请单
 */
public class LoanPushReimCarryDailyApplyHandler implements LoanPushCarryBillHandler {

    @Override
    public boolean buildApplyBillExpenses(List<DynamicObject> applyBillExpenses, Set<Long> applyBillIds) {
        // Stays false when no ids match or every entry is used up, and turns true at the first
        // entry with a positive balance.
        boolean applyBillBalanceFlag = false;
        String selectProperties =
                "id, billno, billstatus, applier, bizdate, description, expenseentryentity.entrycurrency, " +
                        "expenseentryentity.exchangerate, expenseentryentity.orgiexpebalanceamount, " +
                        "expenseentryentity.expebalanceamount," +
                        "expenseentryentity.entrycostdept, expenseentryentity.entrycostcompany, " +
                        "expenseentryentity.happendate, expenseentryentity.expenseitem," +
                        "expenseentryentity.expquotetype";
        // Only the listed properties are loaded, so every field read here and in
        // createWriteOffLoanRow, including header fields such as applier and bizdate, must stay in
        // this list.
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("er_dailyapplybill",
                selectProperties,
                new QFilter[]{new QFilter("id", "in", applyBillIds)});
        if (applyBills != null && applyBills.length > 0) {
            for (DynamicObject applyBill : applyBills) {
                DynamicObjectCollection entries = applyBill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject applyBillExpense : entries) {
                    BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                    // Entries with a balance of zero or less are left out: 0 is skipped while 0.01
                    // is kept.
                    if (balanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                        applyBillBalanceFlag = true;
                        // Appends to the caller's list without clearing it, so entries from
                        // earlier calls remain.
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

        // Each BFRow pairs a loan expense entry (getId) with the entry it was pushed from
        // (getSId), which is how loan rows are traced back to apply entries.
        List<BFRow> sourceRows = BFTrackerServiceHelper.loadSourceRowIds("er_dailyloanbill",
                "expenseentryentity", sourceIds.toArray(new Long[sourceIds.size()]));
        // The table id of the apply expense entry, stored in every link subrow as the source
        // table.
        Long sourceTableId = EntityMetadataCache.loadTableDefine(
                "er_dailyapplybill", "expenseentryentity").getTableId();
        // Keyed by apply entry id. If two loan rows come from the same apply entry, the later
        // row's reimbursement bill replaces the earlier one.
        Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap<>();
        for (BFRow sourceRow : sourceRows) {
            Long entryId = sourceRow.getId().getEntryId();
            DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(entryId);
            // Loan rows with no reimbursement bill in the map add nothing.
            if (reimburseBill == null) continue;
            Long sourceEntryId = sourceRow.getSId().getEntryId();
            reimburseBillEntryRows.put(sourceEntryId, reimburseBill);
        }
        for (DynamicObject applyBillExpense : applyBillExpenses) {
            Long applyBillExpenseId = (Long) applyBillExpense.getPkValue();
            DynamicObject reimburseBill = reimburseBillEntryRows.get(applyBillExpenseId);
            // An apply entry that no traced loan row reaches gets no write-off row.
            if (reimburseBill == null) continue;
            BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
            // Checks the balance again, including for null, so a list not filled by
            // buildApplyBillExpenses is still filtered.
            if (balanceAmount == null || balanceAmount.compareTo(BigDecimal.ZERO) <= 0) continue;
            DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffapply");
            DynamicObject offRow = createWriteOffLoanRow(applyBillExpense, sourceTableId, offEntryType);
            // Numbers the new row after the existing ones, so a bill that already holds two
            // writeoffapply rows gives this one seq 3.
            offRow.set("seq", offRows.size() + 1);
            offRows.add(offRow);
        }

    }

    private DynamicObject createWriteOffLoanRow(DynamicObject applyExpense, Long sTableId,
                                                EntryType offEntryType) {
        // The entry's parent is the apply bill header. Header fields below are read from it, and
        // entry fields from applyExpense.
        DynamicObject applyBill = (DynamicObject) applyExpense.getParent();
        DynamicObject offRow = new DynamicObject(offEntryType);
        String applybillno = applyBill.getString("billno");
        String applyperson = applyBill.getDynamicObject("applier").getString("name");
        Date applybilldate = applyBill.getDate("bizdate");
        String applydescription = applyBill.getString("description");
        DynamicObject applycurrency = applyExpense.getDynamicObject("entrycurrency");
        DynamicObject entrycostdept = applyExpense.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = applyExpense.getDynamicObject("entrycostcompany");
        BigDecimal applyexchangerate = applyExpense.getBigDecimal("exchangerate");

        BigDecimal orgiexpebalanceamount = applyExpense.getBigDecimal("orgiexpebalanceamount");

        BigDecimal expebalanceamount = applyExpense.getBigDecimal("expebalanceamount");
        String expquotetype = applyExpense.getString("expquotetype");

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
        // The reimbursed amounts start at the full remaining balance, in both original and local
        // currency.
        offRow.set("reimbursedamount", orgiexpebalanceamount);
        offRow.set("reimbursedcurramount", expebalanceamount);
        offRow.set("sourceapplybillid", applyBill.getPkValue());
        offRow.set("sourceapplyentryid", applyExpense.getPkValue());
        offRow.set("orgfield", entrycostdept);
        offRow.set("datefield", applyExpense.get("happendate"));
        offRow.set("expenseitemfield", applyExpense.get("expenseitem"));
        offRow.set("writeoffapplyquotetype", expquotetype);
        offRow.set("sourceapplybilltype", "er_dailyapplybill");
        // 子单据体：关联源单行
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffapply_lk");
        // One link subrow with seq 1 records the source table, bill and entry, tying the write-off
        // row back to its apply expense entry.
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", Integer.valueOf(1));
        offLinkRow.set("writeoffapply_lk_stableid", sTableId);
        offLinkRow.set("writeoffapply_lk_sbillid", applyBill.getPkValue());
        offLinkRow.set("writeoffapply_lk_sid", applyExpense.getPkValue());
        offLinkRows.add(offLinkRow);
        return offRow;
    }

}
