/*
 * Runs the billingpool_relview scenario through HostRuns and checks that the printed output
 * contains one bill relation graph, with one testbill_a source linked to three testbill_b bills,
 * both with and without the run's params.
 */
package kd.fi.er.formplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class BillingBillRelViewTest {

    private static final String GRAPH = "bill relation graph of testbill_a #2050001582057119744: "
            + "[testbill_a A-001 -> [testbill_b B-001, testbill_b B-002, testbill_b B-003]]";

    @Test
    void theRelationGraphIsDrawnOnThePage() {
        String out = HostRuns.run("billingpool_relview");
        assertTrue(out.contains(GRAPH), out);
    }

    @Test
    void withoutABillIdTheGraphIsStillDrawn() {
        // Removing the whole params object shows that the graph text does not depend on a bill id
        // being passed in.
        String out = HostRuns.run("billingpool_relview", r -> r.remove("params"));
        assertTrue(out.contains(GRAPH), out);
    }
}
