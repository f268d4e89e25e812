/*
 * Drives the invoicecloudprovider_list scenario through HostRuns.run and searches its text output:
 * toggles write their flag to er_stdconfig with an update keyed by fkey, a flag with no stored row
 * reads as off, and a production flag hides the settings controls. The optional lambda edits the
 * scenario JSON (db rows, config, events) before the run, and every assertion passes the whole
 * output as its failure message.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class InvoiceCloudProviderListTest {

    @Test
    void togglesFlipTheStoredFlagsAndTheLinksOpenTheirLists() {
        String out = HostRuns.run("invoicecloudprovider_list");
        // The default events toggle the xh flag on and then off, set intranet off, turn both
        // simulator keys on and follow the two links, so these lines must appear in exactly this
        // order with nothing between them.
        assertTrue(out.contains("success: invoicecloud.invoicecloudxh:true\nsuccess: invoicecloud.invoicecloudxh:false\n"
                + "success: intranet:false\nsuccess: invoice.show.simulator.pc/invoice.show.simulator.mob:true\n"
                + "show form: bos_list ADDNEW of er_stdconfig\nshow form: null ADDNEW of er_invoicelog\n"), out);
        // Each update prints its bound values as [value, key] with the rows it touched; the off
        // write of the same key must follow the on write directly.
        assertTrue(out.contains("[true, invoicecloud.invoicecloudxh] (1 rows)\n"
                + "sql er: update t_er_stdconfig set fvalue=? where fkey=?; [false, invoicecloud.invoicecloudxh] (1 rows)"), out);
        assertTrue(out.contains("[true, invoice.show.simulator.pc] (1 rows)"), out);
        assertTrue(out.contains("[true, invoice.show.simulator.mob] (1 rows)"), out);
        assertTrue(out.contains("control switchsys: {visible=true}"), out);
    }

    @Test
    void aFlagNotYetStoredReadsAsOffFromTheServerConfiguration() {
        String out = HostRuns.run("invoicecloudprovider_list", r -> {
            // Removing the second er_stdconfig row leaves intranet with no stored row, so its
            // update touches 0 rows, and the toggle still writes false although the server config
            // says true.
            r.getJSONObject("db").getJSONArray("er_stdconfig").remove(1);
            r.put("config", JSONObject.parseObject("{\"intranet\": \"true\"}"));
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"enabletestmodel\"]]"));
        });
        assertTrue(out.contains("success: intranet:false"), out);
        assertTrue(out.contains("[false, intranet] (0 rows)"), out);
    }

    @Test
    void productionHidesTheSettingsButKeepsTheLogLink() {
        String out = HostRuns.run("invoicecloudprovider_list", r -> {
            // Adding invoicecloud.prod=true and running no events checks only the state set when
            // the list opens: switchsys and openstdconfig are hidden, while openinvoicelog gets no
            // control output at all.
            r.getJSONObject("db").getJSONArray("er_stdconfig").add(JSONObject.parseObject(
                    "{\"id\": 5, \"key\": \"invoicecloud.prod\", \"value\": \"true\"}"));
            r.put("events", JSONArray.parseArray("[]"));
        });
        assertTrue(out.contains("control switchsys: {visible=false}"), out);
        assertTrue(out.contains("control openstdconfig: {visible=false}"), out);
        assertFalse(out.contains("control openinvoicelog"), out);
    }
}
