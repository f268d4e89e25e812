/*
 * Tests the mobile view that edits one payee row of a parent bill, writes it back on save and then
 * closes. params.index picks the row to edit: with no index the saved row is appended, and -1 on
 * an empty list makes it row 0. The parent's data holds the bill, and the '== parent' section
 * prints its rows after the run. Other tests check the read-only view of submitted bills, the
 * required payee name, and that the account picker needs a payee.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ReceiveEntrySecondViewMobTest {

    private static String parentRow(String out, int i) {
        // Searches only after the '== parent' marker, so rows of the view itself never match. If
        // the marker is missing, indexOf gives -1 and substring throws.
        String parent = out.substring(out.indexOf("== parent"));
        return java.util.Arrays.stream(parent.split("\n")).filter(l -> l.startsWith("accountentry[" + i + "]"))
                .findFirst().orElse("");
    }

    private static JSONObject parentData(JSONObject run) {
        return run.getJSONObject("parent").getJSONObject("data");
    }

    @Test
    void editedPayeeRowGoesBackIntoTheParentBill() {
        String out = HostRuns.run("daily_receiveentry_mob");
        // The lines must appear in this order: the view opens for editing, the picker offers #70
        // and #71, and the view closes after the save.
        assertTrue(out.contains("status EDIT\nf7 payer: #70 #71\nclosed"), out);
        assertTrue(parentRow(out, 0).contains("payer=#70(Ann)"), out);
        // Row 1 is the edited row and takes payee #71 with its account and amount 250. Row 2 must
        // stay without a payer.
        assertTrue(parentRow(out, 1).contains("payer=#71(Ann)") && parentRow(out, 1).contains("payeraccount=6217000011112222")
                && parentRow(out, 1).contains("receiveamount=250"), out);
        assertFalse(parentRow(out, 2).contains("payer"), out);
    }

    @Test
    void newPayeeRowGetsDefaultsAndIsAppended() {
        String out = HostRuns.run("daily_receiveentry_mob", r -> {
            // Without an index, the saved row is appended as row 2. It gets the printed id
            // 900000001 and the default payer type, pay mode, currency and rate 1.
            r.getJSONObject("params").remove("index");
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"payer\", 71, 0], [\"click\", \"save\"]]"));
        });
        String added = parentRow(out, 2);
        for (String value : new String[]{"id=900000001", "payertype=er_payeer", "paymode=#3(Bank transfer)",
                "accountcurrency=#1(CNY)", "accexchangerate=1", "payer=#71(Ann)"}) {
            assertTrue(added.contains(value), out);
        }
    }

    @Test
    void firstPayeeOfABillWithoutPayeesGoesBackIntoIt() {
        String out = HostRuns.run("daily_receiveentry_mob", r -> {
            // An index of -1 together with an emptied entry list makes the saved row the bill's
            // row 0.
            r.getJSONObject("params").put("index", -1);
            parentData(r).getJSONArray("accountentry").clear();
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"payer\", 71, 0], [\"click\", \"save\"]]"));
        });
        assertTrue(parentRow(out, 0).contains("payer=#71(Ann)") && parentRow(out, 0).contains("payeraccount=6217000011112222"), out);
    }

    @Test
    void closingTheAccountPickerWithoutChoiceKeepsTheRow() {
        // A null result from the account picker leaves row 1's payer unchanged, and the save still
        // closes the view.
        String out = HostRuns.run("daily_receiveentry_mob", r -> r.put("events",
                JSONArray.parseArray("[[\"closed\", \"er_public_acctselect_mb\", null], [\"click\", \"save\"]]")));
        assertTrue(out.contains("closed"), out);
        assertTrue(parentRow(out, 1).contains("payer=#70(Ann)"), out);
    }

    @Test
    void payeePageOpenedFromTheBillStartsWithItsDefaultRow() {
        String out = HostRuns.run("daily_receiveentry_add");
        // Separate scenario: the page opened from a bill is expected to print row 1 with payer
        // #90, pay mode #6 and currency #4.
        assertTrue(HostRuns.hasLine(out, "accountentry[1] ", "payer=#90(Kim)", "paymode=#6(Wire)", "accountcurrency=#4(CNY)"), out);
    }

    @Test
    void payeeNameIsRequired() {
        // An empty payee name stops the save with the required-payee error, so the view stays
        // open.
        String out = HostRuns.run("daily_receiveentry_mob", r -> r.put("events",
                JSONArray.parseArray("[[\"setValue\", \"payername\", \"\", 0], [\"click\", \"save\"]]")));
        assertTrue(out.contains("error: 请填写收款人。"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void submittedBillsOpenTheRowForViewingOnly() {
        // Bill status B opens the row in VIEW status.
        String out = HostRuns.run("daily_receiveentry_mob", r -> parentData(r).put("billstatus", "B"));
        assertTrue(out.contains("status VIEW"), out);
    }

    @Test
    void bankAccountPickerNeedsAPayee() {
        // With a supplier payer type and no supplier chosen, the account click gives the
        // choose-a-payee-first error. Once supplier 5 exists in the db and is set, the picker
        // opens with payerId=5.
        String none = HostRuns.run("daily_receiveentry_mob", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"payertype\", \"bd_supplier\", 0], [\"click\", \"accountclick\"]]")));
        assertTrue(none.contains("error: 请先选择收款人。"), none);
        String picked = HostRuns.run("daily_receiveentry_mob", r -> {
            r.getJSONObject("db").put("bd_supplier", JSONArray.parseArray("[{\"id\": 5, \"name\": \"Acme\"}]"));
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"payertype\", \"bd_supplier\", 0],"
                    + " [\"setValue\", \"supplier\", 5, 0], [\"click\", \"accountclick\"]]"));
        });
        assertTrue(picked.contains("show form: er_public_acctselect_mb"), picked);
        assertTrue(picked.contains("payerId=5"), picked);
    }
}
