/*
 * Runs the billingpool_attachpreview scenario, which builds a tree of attachments grouped under
 * their pools and previews the focused attachment in an iframe. Tests replay treeNodeClick events
 * on treeviewap and check the printed tree, the iframe source, the visible panels and the tips.
 * Without a click, the fixture's own focus (att_1) decides what is previewed.
 */
package kd.fi.er.formplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class PoolAttachmentPreviewTest {

    /**
     * Replaces the events with a single click on the given node id of treeviewap.
     */
    private static String click(String nodeId) {
        return HostRuns.run("billingpool_attachpreview", r -> r.put("events",
                JSON.parseArray("[[\"treeNodeClick\",\"treeviewap\",\"" + nodeId + "\"]]")));
    }

    @Test
    void attachmentsAreGroupedPerPoolAndTheChosenOneIsPreviewed() {
        String out = HostRuns.run("billingpool_attachpreview");
        // Root nodes are pool_N and children pool_N/att_M, with the attachment index running
        // across pools (att_2 sits under pool_1). Sizes print in B, KB or MB, and both roots are
        // expanded.
        assertTrue(out.contains("nodes=[pool_0 BP-0001, pool_0/att_0 taxi.pdf (1.5 KB), pool_0/att_1 hotel.jpg (3.0 MB), "
                + "pool_1 BP-0002, pool_1/att_2 notes.docx (500 B)], expanded=[pool_0, pool_1], focused=att_1"), out);
        assertTrue(out.contains("control iframeap: {src=preview/hotel.jpg}"), out);
        assertTrue(out.contains("control flexpanelap3: {visible=true}"), out);
    }

    @Test
    void aPdfWithoutPreviewAddressShowsItsUrl() {
        // A PDF without a preview address uses its own url (att/taxi.pdf) as the iframe source.
        String out = click("att_0");
        assertTrue(out.contains("control iframeap: {src=att/taxi.pdf}"), out);
    }

    @Test
    void anUnsupportedTypeKeepsTheNoDataPanel() {
        String out = click("att_2");
        assertTrue(out.contains("tip: unsupported preview type: docx"), out);
        assertTrue(out.contains("control flexpanelap4: {visible=true}"), out);
        assertFalse(out.contains("control iframeap"), out);
    }

    @Test
    void rootsAndMalformedNodeIdsAreNotPreviewed() {
        // A pool root node and a node id with a non-numeric index both give neither a preview nor
        // a tip.
        String out = HostRuns.run("billingpool_attachpreview", r -> r.put("events",
                JSON.parseArray("[[\"treeNodeClick\",\"treeviewap\",\"pool_1\"],[\"treeNodeClick\",\"treeviewap\",\"att_x\"]]")));
        assertFalse(out.contains("control iframeap"), out);
        assertFalse(out.contains("tip:"), out);
    }

    @Test
    void withoutBillNumbersTheRootsShowThePoolIds() {
        // Without poolNoMap the root label falls back to the pool id, here 501.
        String out = HostRuns.run("billingpool_attachpreview", r -> r.getJSONObject("params").remove("poolNoMap"));
        assertTrue(out.contains("nodes=[pool_0 501, "), out);
    }

    @Test
    void withoutAttachmentDataNoTreeIsBuilt() {
        // The events are removed as well, so no click can touch a tree that was never built, and
        // the no-data panel stays visible.
        String out = HostRuns.run("billingpool_attachpreview", r -> {
            r.getJSONObject("params").remove("attachmentData");
            r.remove("events");
        });
        assertFalse(out.contains("control treeviewap"), out);
        assertTrue(out.contains("control flexpanelap4: {visible=true}"), out);
    }
}
