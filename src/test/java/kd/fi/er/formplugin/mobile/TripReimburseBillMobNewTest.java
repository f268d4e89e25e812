/*
 * Runs the mobile_tripreimnew scenarios through HostRuns and checks the mobile trip reimbursement
 * bill after item pages, record-pool draws and value changes. It reads the forms opened, the
 * labels shown and the amounts recomputed on the head, trip rows, expense rows and loan-clearing
 * rows. Expense-row amounts add up into their trip row and then into the head, so one returned
 * item page changes several printed fields.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class TripReimburseBillMobNewTest {

    @Test
    void itemPagesReturnAndAmountsAreRecalculated() {
        String out = HostRuns.run("mobile_tripreimnew");
        // The block is matched as one piece: editing row 1 without an expense item, then picking
        // item 7 from the list F7, which opens a new item page with index -1.
        assertTrue(out.contains("show form: er_tripitem_edit_mb ADDNEW {index=1, viewstatus=EDIT, company=10, tripexpenseitem=null}\n"
                + "show form: bos_listf7 ADDNEW {ismultiselect=false} of er_tripexpenseitem\n"
                + "show form: er_tripitem_edit_mb ADDNEW {index=-1, viewstatus=EDIT, company=10, tripexpenseitem=7}\n"), out);
        assertTrue(out.contains("control lab_dept: {text=Sales Dept}\ncontrol lab_entry_delete: {visible=true}\n"
                + "control lab_entry_done: {visible=true}\ncontrol lab_position: {text=Manager}\n"), out);
        // 316 is the sum of the trip row's expense rows, 106 + 210, and it reappears as
        // tripappamount and encashamount.
        assertTrue(out.contains("approveamount=316, "), out);
        assertTrue(out.contains("encashamount=316, expenseamount=306, "), out);
        assertTrue(out.contains("editentry=1, "), out);
        // tripappamount must equal the head's approveamount, and tripamount must equal
        // expenseamount (306).
        assertTrue(out.contains("tripentry[0] seq=1, tripappamount=316, tripamount=306\n"), out);
        // the tax of an invoice row (taxamount 10 after the return) leaves 106 - 10 without tax, all deductible
        assertTrue(out.contains("tripentry[0].entryentity[0] seq=1, deductibletax=10, offset=true, exchangerate=1, entryappamount=106, "
                + "itemfrom=1, notaxamount=96, "), out);
        assertTrue(out.contains("entryappamount=210, orientryappamount=210, entryamount=200, travelexpenseitem=#8(Train), orientryamount=210\n"), out);
        assertTrue(out.contains("clearloanentry[0] seq=1, loanclearamount=50, "), out);
    }

    @Test
    void recordPoolDrawAddsThePickedRecordsToTheBill() {
        String out = HostRuns.run("mobile_tripreimnew_draw");
        // The draw opens the pool card list with a BotpDrawParam from er_expense_recordbill to
        // er_tripreimbursebill that holds and has picked nothing yet, plus the applicant and cost
        // company.
        assertTrue(out.contains("show form: er_trip_pool_list_card_mb ADDNEW {botpDrawParam=BotpDrawParam{er_expense_recordbill -> "
                + "er_tripreimbursebill, held [0], picked 0}, checkRightAppId=exp, applicant=1, costCompany=10}\n"), out);
        assertTrue(out.contains("approveamount=704, org=#20(Sales Dept), costcompany=#10(Company A), loanchecktype=1, encashamount=704, "), out);
        assertTrue(out.contains("tripentry[1].entryentity[0] entrycurrency=#1(CNY), entryappamount=80, wbsrcbillid=901, "), out);
        assertTrue(out.contains("tripentry[2] tripappamount=318, tripamount=318\n"), out);
        // the bill keeps its number, department and rows
        out = HostRuns.run("mobile_tripreimnew_drawadd");
        assertTrue(HostRuns.hasLine(out, "approveamount=165, ", "org=#40(Ops Dept)", "billno=TR-58"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "travelexpenseitem=#12(Taxi)", "entryamount=45"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "travelexpenseitem=#13(Meals)", "wbsrcbillid=951"), out);
    }

    @Test
    void emptyReturnsRecalculateNoRowAndTheLastDeletedRowLeavesDeleteMode() {
        // The norow scenario returns nothing from its item pages and deletes the last row. The
        // delete and done labels are therefore hidden, editentry drops to 0 and no department
        // label is set.
        String out = HostRuns.run("mobile_tripreimnew_norow");
        assertTrue(out.contains("control lab_entry_delete: {visible=false}\ncontrol lab_entry_done: {visible=false}\n"), out);
        assertTrue(out.contains("editentry=0, "), out);
        assertFalse(out.contains("entryentity[0]"), out);
        assertFalse(out.contains("control lab_dept"), out);
    }

    @Test
    void companyWithoutLoanCheckDerivesNoLocalClearingAmount() {
        String out = HostRuns.run("mobile_tripreimnew", r -> {
            // With er.10.loanchecktype set to 0, changing loanclearoriamount to 50 leaves
            // loanclearamount out of the clearing row.
            r.getJSONObject("sysparams").put("er.10.loanchecktype", "0");
            r.put("events", JSON.parseArray("[[\"setValue\", \"loanclearoriamount\", 50, 0]]"));
        });
        assertTrue(out.contains("loanchecktype=0, "), out);
        assertTrue(out.contains("clearloanentry[0] seq=1, loanexchangerate=1, loanentryquotetype=0, loanclearoriamount=50\n"), out);
    }

    @Test
    void taxChangeOnARowNotOffsetDeductsNothing() {
        String out = HostRuns.run("mobile_tripreimnew", r -> {
            // The second expense row gets deductibletax 5 but is not offset. A tax of 12 lowers
            // notaxamount to 200 - 12 = 188, and the row is then printed without any
            // deductibletax.
            r.getJSONObject("data").getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1)
                    .put("deductibletax", 5);
            r.put("events", JSON.parseArray("[[\"setValue\", \"taxamount\", 12, 1, 0], [\"setValue\", \"encashamount\", 150]]"));
        });
        assertTrue(out.contains("tripentry[0].entryentity[1] seq=2, exchangerate=1, entryappamount=200, notaxamount=188, "
                + "orientryappamount=200, entryamount=200, travelexpenseitem=#8(Train), orientryamount=200, taxamount=12\n"), out);
        assertTrue(out.contains("notpayamount=150, "), out);
    }
}
