package kd.fi.er.formplugin.invoicecloud.v2.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimGridMobMergePlugInTest {

    private static final String RUN = "invoicecloud_v2_tripgridmobmerge";

    @Test
    void invoicesAreAddedOntoTheChosenTripItemRow() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        assertTrue(out.contains("pagecache clickKey=importinvoicemergebyitem"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=175", "taxamount=6",
                "notaxamount=155", "invoiceno_entry=0009,0001,0002", "invoicelink=C1,C2"));
        assertFalse(out.contains("tripentry[0].entryentity[1]"));
        assertFalse(out.contains("tripentry[1].entryentity[0]"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "expenseentryid=900000001", "invoiceentryid=900000003"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2"));
    }

    @Test
    void mergeByItemWithoutAnItemRowOpensNoPage() {
        String out = HostRuns.run(RUN + "_noitem");
        assertTrue(out.contains("tip: 请先选择要导入发票的明细行。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void allForOneModeSkipsTheItemRowCheck() {
        String out = HostRuns.run(RUN + "_noitem", run -> run.getJSONArray("events").getJSONArray(1).set(1, "importinvoiceallforone"));
        assertFalse(out.contains("tip: 请先选择要导入发票的明细行。"));
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
    }

    @Test
    void invoiceAlreadyOnTheBillIsNotAddedAgain() {
        String out = HostRuns.run(RUN, run -> run.getJSONObject("data").put("invoiceentry",
                com.alibaba.fastjson.JSON.parseArray("[{\"serialno\": \"S-1\", \"invoiceno\": \"0001\", \"totalamount\": 106}]")));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=75", "invoiceno_entry=0009,0002"));
        assertFalse(out.contains("invoiceentry[2]"));
    }
}
