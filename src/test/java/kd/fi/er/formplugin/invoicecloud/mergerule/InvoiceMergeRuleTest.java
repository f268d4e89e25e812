/*
 * Covers the merge rule edit form and the user defined filter dialog it opens. The rule stores the
 * number of the invoice type picked in invoicetypef7, and it keeps a condition both as a js
 * expression and as a readable userdefinerule. Choosing mergetype 1 collapses the condition panel
 * and clears the conditions. The dialog tests check that a confirmed condition returns its
 * description with the filter JSON, that an unsupported comparison keeps the dialog open, and that
 * a dialog without params returns an empty condition.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class InvoiceMergeRuleTest {

    @Test
    void ruleTakesTheInvoiceTypeNumberAndTheUserDefinedCondition() {
        String out = HostRuns.run("invoicemergerule_edit");
        // With the default data the mergetype list is cut to option 2, while with invoicetypef7
        // set to 2 and no events the control is never touched.
        assertTrue(out.contains("control mergetype: {items=[2=同一发票合并]}"), out);
        assertTrue(out.contains("control mergecondpanel: {collapse=false}"), out);
        assertTrue(out.contains("show form: er_userdefinefilter ADDNEW {showUserDefineFilterCustomParaBO="
                + "{\"entityName\":\"er_userdefinerulefield\",\"fields\":[]}}"), out);
        assertTrue(out.contains("invoicetype=01,"), out);
        // The condition is kept twice: as js on field numbers and raw values, and as a description
        // with field names and value labels, here 01 shown by its type name.
        assertTrue(out.contains("js=buyername == 'ACME' || invoicetype == '01'"), out);
        assertTrue(out.contains("userdefinerule=购买方名称 等于 ACME 或者 发票类型 等于 专用发票"), out);
    }

    @Test
    void notMergingCollapsesThePanelAndClearsEveryCondition() {
        String out = HostRuns.run("invoicemergerule_edit", r -> {
            // Setting mergetype 1 must drop the stored description and js, so ACME vanishes from
            // the whole output.
            r.getJSONObject("data").put("userdefinerule", "购买方名称 等于 ACME");
            r.getJSONObject("data").put("js", "buyername == 'ACME'");
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"mergetype\", \"1\"]]"));
        });
        assertTrue(out.contains("control mergecondpanel: {collapse=true}"), out);
        assertFalse(out.contains("goodcodeequal=true"), out);
        assertFalse(out.contains("taxrateequal=true"), out);
        assertFalse(out.contains("ACME"), out);
    }

    @Test
    void aSavedRuleReopensWithItsConditionAndAClearedTypeClearsItsNumber() {
        String out = HostRuns.run("invoicemergerule_edit", r -> {
            r.getJSONObject("data").put("mergetype", "1");
            r.getJSONObject("data").put("userdefinerule", "购买方名称 等于 ACME");
            r.getJSONObject("data").put("userdefinerule_tag", "{\"filterRow\":[]}");
            // Clearing invoicetypef7 also clears the stored type number, and clicking the rule
            // opens the dialog with the saved userdefinerule_tag passed as filterValue.
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"invoicetypef7\", null], [\"click\", \"userdefinerule\"]]"));
        });
        assertTrue(out.contains("control mergecondpanel: {collapse=true}"), out);
        assertTrue(out.contains("\"filterValue\":\"{\\\"filterRow\\\":[]}\""), out);
        assertFalse(out.contains("invoicetype=PF"), out);
        assertFalse(out.contains("invoicetypef7="), out);
    }

    @Test
    void anInvoiceTypeThatIsNotProformaKeepsEveryMergeType() {
        String out = HostRuns.run("invoicemergerule_edit", r -> {
            r.getJSONObject("data").put("invoicetypef7", 2);
            r.put("events", new JSONArray());
        });
        assertFalse(out.contains("control mergetype"), out);
    }

    @Test
    void dialogReturnsTheConditionWithItsDescription() {
        String out = HostRuns.run("userdefinefilter_ok");
        assertTrue(out.contains("control userdefinefilter: {entity=er_userdefinerulefield, fields="), out);
        assertTrue(out.contains("invoicecurrencyid.id"), out);
        // Currency is offered by its id field, not its name, yet the returned filter compares on
        // invoicecurrencyid.name.
        assertFalse(out.contains("invoicecurrencyid.name,"), out);
        assertTrue(out.contains("returned: {\"desc\":\"购买方名称 等于 ACME 或者 发票类型 等于专用发票 并且 (开票币别 不包含 (USD,EUR)) \""), out);
        assertTrue(out.contains("\\\"compareType\\\":\\\"NIN\\\",\\\"fieldName\\\":\\\"invoicecurrencyid.name\\\""), out);
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void anUnsupportedComparisonKeepsTheDialogOpen() {
        String out = HostRuns.run("userdefinefilter_ok", r -> {
            JSONObject para = JSONObject.parseObject(r.getJSONObject("params").getString("showUserDefineFilterCustomParaBO"));
            // Replacing NIN with GT gives a comparison the dialog does not support, so it asks
            // again and neither returns nor closes.
            para.put("filterValue", para.getString("filterValue").replace("NIN", "GT"));
            r.getJSONObject("params").put("showUserDefineFilterCustomParaBO", para.toJSONString());
        });
        assertTrue(out.contains("confirm: 未支持的比较符类型，请重新选择。"), out);
        assertFalse(out.contains("returned"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void dialogOpenedWithoutParametersOffersNothingAndReturnsAnEmptyCondition() {
        // Without params the filter control is never set up, and confirming returns an empty
        // description.
        String out = HostRuns.run("userdefinefilter_ok", r -> r.remove("params"));
        assertFalse(out.contains("control userdefinefilter"), out);
        assertTrue(out.contains("returned: {\"desc\":\"\""), out);
    }
}
