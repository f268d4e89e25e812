/*
 * Tests what changes on a bill when its payee or payee type changes: the account row, the contract
 * rows, the write-off rows and the total-amount label. Most tests run publicbiz_changedaccount,
 * sometimes with new events or data. One uses a supplier variant of the scenario. Assertions read
 * the control, entry-row and lookup lines the run prints.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class ChangedAccountByPayerTest {

    @Test
    void payeeChangeRebuildsTheAccountRowAndPrunesContractAndWriteOffRows() {
        String out = HostRuns.run("publicbiz_changedaccount");
        // The label reads ¥0.00 after the recorded payee change, and no contract row survives.
        assertTrue(out.contains("control lab_totalbillpayeramount: {text=¥0.00}"), out);
        assertFalse(out.contains("contractentry["), out);
        // The write-off row with seq 1 is gone, while seq 2 and 3 remain as indexes 0 and 1; seq
        // values are not renumbered.
        assertTrue(out.contains("writeoffmoney[0] seq=2, srcbilltype=er_prepaybill, srcentrywlunit=#12\n"
                + "writeoffmoney[1] seq=3, srcbilltype=er_dailyloanbill\n"), out);
        assertTrue(out.contains("accountentry[0] seq=1, accountcurrency=#1(CNY), payertype=bd_customer, accquotetype=0, payername=Birch, "
                + "paymode=#3(Bank transfer), accexchangerate=1, customer=#12(Birch)\n"), out);
    }

    @Test
    void firstPayeeBringsItsDefaultAccountContractPartyAndPrepaymentBalance() {
        // Replaces the events with one setValue of billpayerid to 11. The label then shows 500.50,
        // contract party 11 fills the contract row, and the payee's bank account fills the account
        // row.
        String out = HostRuns.run("publicbiz_changedaccount", r -> r.put("events", JSON.parseArray("[[\"setValue\", \"billpayerid\", 11]]")));
        assertTrue(out.contains("control lab_totalbillpayeramount: {text=¥500.50}"), out);
        assertTrue(out.contains("contractentry[0] seq=1, contractpartb=#11(Acme), contractsid=51"), out);
        assertTrue(out.contains("payerbank=#40(City Bank), payeraccount=6222020200112233"), out);
        assertTrue(out.contains("writeoffmoney[1] seq=2, srcbilltype=er_prepaybill, srcentrywlunit=#12"), out);
    }

    @Test
    void payeeTypeChangeClearsTheAccountAndResetsTheBalance() {
        // Sets payee 11, then changes the payee type to bd_supplier. All account rows disappear,
        // and this time the write-off row with seq 2 is pruned.
        String out = HostRuns.run("publicbiz_changedaccount", r -> r.put("events",
                JSON.parseArray("[[\"setValue\", \"billpayerid\", 11], [\"setValue\", \"billpayertype\", \"bd_supplier\"]]")));
        // The expected label has a space after the currency sign, unlike the ¥0.00 of the first
        // test; the text must match exactly.
        assertTrue(out.contains("control lab_totalbillpayeramount: {text=¥ 0.00}"), out);
        assertFalse(out.contains("accountentry["), out);
        assertTrue(out.contains("writeoffmoney[0] seq=1, srcbilltype=er_prepaybill, srcentrywlunit=#11\n"
                + "writeoffmoney[1] seq=3, srcbilltype=er_dailyloanbill\n"), out);
    }

    @Test
    void supplierPayeeIsPickedAndLoadedFromTheSuppliers() {
        String out = HostRuns.run("publicbiz_changedaccount_supplier");
        // Only suppliers 35 and 36 are offered, and choosing 35 also sets payername to its name.
        assertTrue(out.contains("f7 billpayerid: #35 #36\n"), out);
        assertTrue(out.contains("billpayerid=#35(Orchid Supplies),") && out.contains("payername=Orchid Supplies,"), out);
    }

    @Test
    void employeePayeeIsTheApplierWithHisDefaultAccount() {
        String out = HostRuns.run("publicbiz_changedaccount", r -> {
            // Switches the payee type to bos_user and seeds one enabled default payee account,
            // 501, for user 1. It also removes the events, so only the load runs. The payer
            // becomes user 1, and the account row takes payee 501 with its bank and account
            // number.
            r.getJSONObject("data").put("billpayertype", "bos_user");
            r.getJSONObject("db").put("er_payeer", JSON.parseArray("[{\"id\": 501, \"name\": \"Ann ICBC\", \"payer\": 1, \"enable\": \"1\","
                    + " \"isdefault\": true, \"payeraccount\": \"955880001\", \"payeraccountname\": \"Ann\", \"payerbank\": 40}]"));
            r.remove("events");
        });
        assertTrue(out.contains("billpayerid=#1(Ann),"), out);
        assertTrue(out.contains("payertype=er_payeer, accquotetype=0, payername=Ann, payer=#501(Ann ICBC), payerbank=#40(City Bank), "
                + "payeraccount=955880001"), out);
    }

    @Test
    void contractBillsWithoutLinkedContractAddNoAccountRow() {
        // A contract-type bill with no linked contract prints no accountentry row.
        String out = HostRuns.run("publicbiz_changedaccount", r -> r.getJSONObject("data").put("detailtype", "biztype_contract"));
        assertFalse(out.contains("accountentry["), out);
    }
}
