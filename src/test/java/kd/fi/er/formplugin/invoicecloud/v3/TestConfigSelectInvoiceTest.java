/*
 * Runs the test-config invoice picker and checks how the returned invoice data is stored. The full
 * JSON goes into invoicedata_tag and a preview goes into invoicedata. The value helper reads
 * either field back out of the printed data line.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TestConfigSelectInvoiceTest {

    @Test
    void pickedInvoicesAreStoredAsJsonWithAShortPreview() {
        String out = HostRuns.run("invoicecloud_v3_testconfig");
        assertTrue(out.contains("show form: rim_fpzs_main ADDNEW"), out);
        String tag = value(out, "invoicedata_tag=");
        String preview = value(out, "invoicedata=");
        assertTrue(tag.startsWith("[{") && tag.contains("\"serialNo\":\"S-002\""), out);
        // For long data the preview is exactly 200 characters and is the start of the stored JSON.
        assertTrue(preview.length() == 200 && tag.startsWith(preview), out);
    }

    @Test
    void shortDataIsStoredWhole() {
        String out = HostRuns.run("invoicecloud_v3_testconfig", r -> r.getJSONArray("events").set(1,
                JSONArray.parseArray("[\"closed\", \"TestConfigSelectInvoicePcHandler\", {\"invoiceData\": [{\"serialNo\": \"S-1\"}]}]")));
        // Short data is stored whole in both fields; the preview may begin a line or follow a
        // space, hence the two accepted forms.
        assertTrue(out.contains("invoicedata_tag=[{\"serialNo\":\"S-1\"}]"), out);
        assertTrue(out.contains(" invoicedata=[{\"serialNo\":\"S-1\"}]") || out.contains("\ninvoicedata=[{\"serialNo\":\"S-1\"}]"), out);
    }

    @Test
    void closingWithoutDataWritesNothing() {
        // A close with null data must print neither field.
        String out = HostRuns.run("invoicecloud_v3_testconfig", r -> r.getJSONArray("events").set(1,
                JSONArray.parseArray("[\"closed\", \"TestConfigSelectInvoicePcHandler\", null]")));
        assertFalse(out.contains("invoicedata"), out);
    }

    @Test
    void anotherButtonOpensNoPicker() {
        // The only event is an itemClick on selectinvoice, which must open no picker.
        String out = HostRuns.run("invoicecloud_v3_testconfig", r -> r.put("events",
                JSONArray.parseArray("[[\"itemClick\", \"selectinvoice\"]]")));
        assertFalse(out.contains("show form"), out);
    }

    /** The value of a field in the printed data line, up to the next field the line prints. */
    static String value(String out, String field) {
        for (String part : out.split("\n")) {
            int at = part.indexOf(field);
            // The field must begin the line or follow a space, so a name that merely ends the same
            // way is not taken; only the first occurrence on each line is tried.
            if (at == 0 || at > 0 && part.charAt(at - 1) == ' ') {
                String rest = part.substring(at + field.length());
                // Both stop markers begin with a field name, so commas inside the JSON value do
                // not end it early.
                int end = rest.indexOf(", number=");
                int end2 = rest.indexOf(", invoicedata");
                // Takes the earlier marker found, or whichever one exists; for example end −1 and
                // end2 40 give 40.
                int stop = end < 0 ? end2 : end2 < 0 ? end : Math.min(end, end2);
                // With neither marker present, the rest of the line is returned.
                return stop < 0 ? rest : rest.substring(0, stop);
            }
        }
        // No line carries the field, so an empty string comes back.
        return "";
    }
}
