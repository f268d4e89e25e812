/*
 * Checks that in the invoicelog_list scenario a hyperlink on the trace id opens that er_invoicelog
 * record in view mode, while a hyperlink on any other field such as billno opens no form at all.
 */
package kd.fi.er.formplugin.invoicecloud.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class InvoiceLogListTest {

    @Test
    void traceIdLinkOpensTheLogRecord() {
        String out = HostRuns.run("invoicelog_list");
        assertTrue(out.contains("show form: er_invoicelog VIEW pk 2\n"), out);
    }

    @Test
    void otherLinksOpenNoRecord() {
        String out = HostRuns.run("invoicelog_list", r -> r.put("events",
                JSONArray.parseArray("[[\"listHyperLink\", \"billno\", 2]]")));
        assertFalse(out.contains("show form"), out);
    }
}
