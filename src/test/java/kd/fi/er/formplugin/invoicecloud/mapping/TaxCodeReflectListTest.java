/*
 * Checks that each tax code reflect list keeps only the rows of its own bill type: the expense
 * purpose form shows T1 and T3, and the trip purpose form, picked through the form key, shows only
 * T2.
 */
package kd.fi.er.formplugin.invoicecloud.mapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TaxCodeReflectListTest {

    @Test
    void expensePurposeListShowsBillType3() {
        String out = HostRuns.run("taxcode_exppurpose");
        assertTrue(out.contains("number=T1") && out.contains("number=T3"), out);
        assertFalse(out.contains("number=T2"), out);
    }

    @Test
    void tripPurposeListShowsBillType4() {
        String out = HostRuns.run("taxcode_exppurpose", r -> r.put("form", "er_taxcodereflect_trippurpose_list"));
        assertTrue(out.contains("number=T2"), out);
        assertFalse(out.contains("number=T1") || out.contains("number=T3"), out);
    }
}
