/*
 * Runs the base_allbillcommon scenario three ways and checks its printed output. The default run
 * is an API import: each invoice item row fills its blank fields from the head row whose id
 * matches its invoiceheadentryid, and the save is logged at both form-plugin stages. From the web
 * client the rows stay exactly as imported. An unaudit run without system parameters writes
 * nothing to er_datalog and hides head_profitcenter. Every assertion passes out as its message, so
 * a failure prints the whole run.
 */
package kd.fi.er.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class ErAllBillCommonTest {

    @Test
    void anApiImportRepairsInvoiceRowsAndTheSaveIsLoggedBeforeAndAfter() {
        // Item 601 points at head 501, so it takes that head's number, date, type, total, currency
        // and 13% rate; its tax amount 13 agrees with a total of 113 at 13% (100 net plus 13 tax).
        String out = HostRuns.run("base_allbillcommon");
        assertTrue(out.contains("invoiceentry[0] id=501, seq=1, alltaxrate=13%, invoicetypeid=#11(Special VAT invoice)"), out);
        assertTrue(out.contains("invoiceentry[1] id=502, seq=2, invoicetypeid=#12(Electronic invoice)"), out);
        assertTrue(out.contains("invoiceitementry[0] id=601, seq=1, invoicetaxamount_item=13, invoiceheadentryid=501, invoiceno_item=INV-1, "
                + "invoicedate_item=2026-03-01, invoicetype_item=#11(Special VAT invoice), totalamount_item=113, "
                + "invoicecurrency_item=#1(Renminbi), invoicetaxrate_item=13%"), out);
        // values an item already has are kept; only the blank ones come from its head
        assertTrue(out.contains("invoiceitementry[1] id=602, seq=2, invoiceheadentryid=502, invoiceno_item=KEEP, "
                + "invoicetype_item=#12(Electronic invoice), totalamount_item=20"), out);
        // an item whose head row is missing is left as imported
        assertTrue(out.contains("invoiceitementry[2] id=603, seq=3, invoiceheadentryid=999\n"), out);
        // Both stage lines must appear, so the save is logged once before the operation and once
        // after it.
        assertTrue(out.contains("stage=form plugin in beforeDoOperation"), out);
        assertTrue(out.contains("stage=form plugin in afterDoOperation"), out);
        // The default system parameters show and enable head_profitcenter; the third test removes
        // them and expects the field hidden.
        assertTrue(out.contains("control head_profitcenter: {visible=true, enable=true}"), out);
    }

    @Test
    void anImportFromTheWebKeepsTheRowsAsImported() {
        // Only the client changes, to "web": head 502 keeps its raw totalamount 50 and invoicetype
        // 10, and nothing is copied to the items.
        String out = HostRuns.run("base_allbillcommon", r -> r.put("client", "web"));
        assertTrue(out.contains("invoiceentry[1] id=502, seq=2, totalamount=50, invoicetype=10"), out);
        // The trailing newline proves item 601 carries its head link and no copied field after it.
        assertTrue(out.contains("invoiceitementry[0] id=601, seq=1, invoiceheadentryid=501\n"), out);
    }

    @Test
    void otherOperationsAreNotLoggedAndProfitCentersOffHideTheField() {
        // Dropping sysparams and replacing the events with a single unaudit operation covers both
        // negative paths in one run.
        String out = HostRuns.run("base_allbillcommon", r -> {
            r.remove("sysparams");
            r.put("events", JSON.parseArray("[[\"operate\",\"unaudit\"]]"));
        });
        // With no er_datalog text at all, neither stage logged the unaudit.
        assertFalse(out.contains("er_datalog"), out);
        assertTrue(out.contains("control head_profitcenter: {visible=false}"), out);
    }
}
