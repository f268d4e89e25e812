/*
 * Runs the mobile_chooseorder scenarios through HostRuns and checks how the order chooser is
 * opened and how the chosen orders return as expense rows. The parameters sent to
 * er_travel_up_mobileorder carry the order numbers on other trip rows, the form id, company,
 * applier and the written-off request ids. The returned orders become entryentity rows. Which
 * labels change depends on the bill kind and on whether the page sits under a parent trip page.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReimChooseOrderMobilePluginTest {

    @Test
    void chosenOrdersOfTheTripPageBecomeExpenseRowsAndTheEditLabelShows() {
        String out = HostRuns.run("mobile_chooseorder");
        assertTrue(out.contains("show form: er_travel_up_mobileorder ADDNEW {existOrderNums=[P-1002, P-1003], "
                + "formId=er_tripreimbursebill, creator=null, companyId=100, applier=7, onlychoosetriporder=1, reqbillIds=[501]}"), out);
        assertTrue(out.contains("entryentity[1] seq=2, entrycurrency=#1(CNY), entryamount=553, orientryamount=553, "
                + "ordernum=T-3001, orderformid=er_trainbill"), out);
        assertTrue(out.contains("ordernum=H-2001, orderformid=er_hotelbill"), out);
        assertTrue(out.contains("control labelap_edit: {visible=true}"), out);
        assertFalse(out.contains("entryentity[3]") || out.contains("lab_entry_done"), out);
    }

    @Test
    void theTripRowBeingEditedIsSkippedOnlyWhenItsIndexIsGiven() {
        // With index 1, the trip row at that index is skipped, so its order number drops out of
        // existOrderNums. Without params, no row is skipped.
        String other = HostRuns.run("mobile_chooseorder", r -> r.getJSONObject("params").put("index", 1));
        assertTrue(other.contains("{existOrderNums=[P-1002], "), other);
        String none = HostRuns.run("mobile_chooseorder", r -> r.remove("params"));
        assertTrue(none.contains("{existOrderNums=[P-1002, P-1003], "), none);
    }

    @Test
    void onAWholeMobileBillTheOwnRequestsAreUsedAndTheInvoiceLabelsAreRefreshed() {
        String out = HostRuns.run("mobile_chooseorder", r -> {
            // Without parent, params and sysparams, the page acts as a whole mobile bill of kind
            // 1. formId becomes er_tripreim_uporder_mob and onlychoosetriporder becomes 0.
            r.remove("parent");
            r.remove("params");
            r.remove("sysparams");
            r.put("data", JSONObject.parseObject("{\"billkind\": \"1\", \"applier\": 7, \"company\": 100, \"currency\": 1,"
                    + " \"invoiceentry\": [{\"count\": 2, \"totalamount\": 300}, {\"count\": 1, \"totalamount\": 150.5}]}"));
        });
        assertTrue(out.contains("formId=er_tripreim_uporder_mob, creator=null, companyId=100, applier=7, "
                + "onlychoosetriporder=0, reqbillIds=[]}"), out);
        assertTrue(out.contains("ordernum=T-3001") && out.contains("ordernum=P-1001") && !out.contains("H-2001, orderformid"), out);
        // The invoice labels sum the invoiceentry rows: count 2 + 1 = 3 and total 300 + 150.5 =
        // 450.50, shown with two decimals.
        assertTrue(out.contains("control lbl_invoicecount: {text=3}") && out.contains("control lbl_totalamount: {text=450.50}"), out);
        assertTrue(out.contains("control lab_entry_done: {visible=false}") && out.contains("control lab_entry_delete: {visible=true}")
                && out.contains("control lab_delete_invoice: {visible=true}") && !out.contains("labelap_edit"), out);
    }

    @Test
    void withoutAWrittenOffRequestNothingCanBeChosenAndNoLabelChanges() {
        // The norequest scenario offers no request ids, so nothing is returned, no second row is
        // added and the edit label is untouched.
        String out = HostRuns.run("mobile_chooseorder_norequest");
        assertTrue(out.contains("reqbillIds=[]}"), out);
        assertFalse(out.contains("returned") || out.contains("labelap_edit") || out.contains("entryentity[1]"), out);
        // another bill kind: neither the parent's requests nor its other trip rows are read, and no label changes
        String otherKind = HostRuns.run("mobile_chooseorder", r -> {
            r.getJSONObject("data").put("billkind", "2");
            r.remove("sysparams");
        });
        assertTrue(otherKind.contains("{existOrderNums=[P-1002], ") && otherKind.contains("reqbillIds=[]}"), otherKind);
        assertTrue(otherKind.contains("ordernum=T-3001") && !otherKind.contains("labelap_edit"), otherKind);
    }
}
