/*
 * Tests the write-back of a contract change bill to its source contracts, using the
 * contract_writeback scenario and its two-save variant. The output prints the source ids and then
 * one "update er_contractbill #id [...]" dump per contract written. Tests slice the dump of
 * contract 1 and check the appended manual line, the header amounts, the terms, the parties and
 * the owners. They also cover change types other than a supplement, non-change targets, missing
 * links, and several change bills saved in one run or in separate saves.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class ContractBillWriteBackPluginTest {

    @Test
    void changeBillIsWrittenBackToEachSourceContract() {
        String out = HostRuns.run("contract_writeback");
        // The change bill links to contracts 1 and 2, and both get an update.
        assertTrue(out.contains("sources [1, 2]"), out);
        assertTrue(out.contains("update er_contractbill #1 ["), out);
        assertTrue(out.contains("update er_contractbill #2 ["), out);
    }

    @Test
    void manualLinesAreAppendedAndRaiseTheHeaderAmounts() {
        String out = HostRuns.run("contract_writeback");
        // Keeps only the dump of contract 1, which relies on contract 1 being printed before
        // contract 2.
        String first = out.substring(out.indexOf("update er_contractbill #1"), out.indexOf("update er_contractbill #2"));
        // only the line typed in on the change bill (itemfrom 0) is copied, numbered after the one existing line
        String added = first.substring(first.indexOf("{id=900000006, seq=2,"));
        // Each expected piece ends in "," or "}" so that, for example, taxrate=6 cannot also match
        // taxrate=60.
        for (String value : new String[]{"taxrate=6,", "changeorientryamount=106,", "actaxamount=6,", "itemfrom=0,",
                "acexpeapprovecurramount=180,", "canloancurramount=150,", "entrychangeamount=150,", "acexpeapproveamount=120}"}) {
            assertTrue(added.contains(value), value + " in " + added);
        }
        // 1000 + 150 not paid, less 200 already paying
        assertTrue(first.contains("availableamount=950"), first);
        // Not-paid grows from 1000 to 1150 by the change amount of 150, and changetimes reaches 3.
        assertTrue(first.contains("notpayamount=1150") && first.contains("changetimes=3"), first);
        assertTrue(first.contains("originalamount=106"), first);
    }

    @Test
    void termsAndPartiesAreReplacedForASupplementAndOwnersCopied() {
        String out = HostRuns.run("contract_writeback");
        String first = out.substring(out.indexOf("update er_contractbill #1"), out.indexOf("update er_contractbill #2"));
        // The supplement's term T2 replaces the whole term list.
        assertTrue(first.contains("termentry=[{id=900000005, seq=0, itemname=Supplement, itemcode=T2, itemcontent=Extra work}]"), first);
        assertFalse(first.contains("Old term"), first);
        // the party row keeps its values and users but not its origin fields
        assertTrue(first.contains("partyname=Acme, partyusers=[{id=900000004, fbasedataid=8}], srcpartcentryid=0,"), first);
        // Both owners, 7 and 8, are copied as new rows with fresh ids.
        assertTrue(first.contains("projectower=[{id=900000001, fbasedataid=7}, {id=900000002, fbasedataid=8}]"), first);
        assertTrue(first.contains("partb=5,") && first.contains("partanews=Zhao"), first);
    }

    @Test
    void otherChangeTypesKeepTermsAndParties() {
        // With change type A on the third stored contract record, the old term stays,
        // contractpartyentry is empty, and changetimes still reaches 3.
        String out = HostRuns.run("contract_writeback", r -> r.getJSONObject("db").getJSONArray("er_contractbill")
                .getJSONObject(2).put("changetype", "A"));
        String first = out.substring(out.indexOf("update er_contractbill #1"), out.indexOf("update er_contractbill #2"));
        assertTrue(first.contains("itemname=Old term") && !first.contains("Supplement"), first);
        assertTrue(first.contains("contractpartyentry=[]"), first);
        assertTrue(first.contains("changetimes=3"), first);
    }

    @Test
    void targetThatIsNotAChangeBillWritesNothing() {
        // A target whose detailtype is biztype_contract produces no update.
        String out = HostRuns.run("contract_writeback", r -> r.getJSONObject("db").getJSONArray("er_contractbill")
                .getJSONObject(2).put("detailtype", "biztype_contract"));
        assertFalse(out.contains("update er_contractbill"), out);
    }

    @Test
    void targetWithoutLinkedRowsWritesNothing() {
        // Without botp_link the source list is empty and nothing is written.
        String out = HostRuns.run("contract_writeback", r -> r.getJSONObject("db").remove("botp_link"));
        assertTrue(out.contains("sources []"), out);
        assertFalse(out.contains("update er_contractbill"), out);
    }

    @Test
    void eachSaveOfARunWritesBackItsOwnChangeBill() {
        // Each of the two saves updates its own contract, 31 or 32, with its own partanews.
        String out = HostRuns.run("contract_writeback_twosaves");
        assertTrue(HostRuns.hasLine(out, "update er_contractbill #31 [", "partanews=Qian"), out);
        assertTrue(HostRuns.hasLine(out, "update er_contractbill #32 [", "partanews=Sun"), out);
    }

    @Test
    void changeBillsSavedTogetherEachWriteBackToTheirOwnContract() {
        // One save event for bills 41 and 42 still writes each bill to its own contract, and each
        // contract gets its own changetimes.
        String out = HostRuns.run("contract_writeback_twosaves",
                r -> r.put("events", JSON.parseArray("[[\"save\", 41, 42]]")));
        assertTrue(HostRuns.hasLine(out, "update er_contractbill #31 [", "partanews=Qian", "changetimes=2"), out);
        assertTrue(HostRuns.hasLine(out, "update er_contractbill #32 [", "partanews=Sun", "changetimes=5"), out);
    }
}
