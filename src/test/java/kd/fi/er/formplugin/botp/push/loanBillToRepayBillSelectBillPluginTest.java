/*
 * Drives the repay_selectbill picker, which lists loan-type bills still open for repayment and
 * returns the chosen ones grouped by source entity. The default events pick two bill types, get a
 * tip, return only the loan bill and close the picker. The printed entry rows carry the balance,
 * the loan amount and the reimbursers, and loans paid back or not yet paid are not listed.
 * Data-permission sysparams limit the list, except for bills where the user is a project owner.
 */
package kd.fi.er.formplugin.botp.push;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class loanBillToRepayBillSelectBillPluginTest {

    @Test
    void openBillsOfOneKindAreReturnedForTheRepayment() {
        String out = HostRuns.run("repay_selectbill");
        // The tip, the returned map and "closed" must follow one another in this order. Only id 61
        // of er_dailyloanbill comes back, while the other two keys are empty lists.
        assertTrue(out.contains("tip: 您选择了两种单据类型，只能选择一种类型的单据进行下推。\n"
                + "returned: {er_tripreqbill=[], er_dailyloanbill=[61], er_prepaybill=[]}\nclosed\n"), out);
        // Each reimburser of a row prints on its own subline under that row, in order.
        assertTrue(out.contains("entryentity[0] id=61, seq=1, billtype=借款单, balanceamount=300, description=Fair,"
                + " loanamount=500, currency=#1(CNY), billno=JK-61, payamount=500\n"
                + "entryentity[0].reimburser[0] fbasedataid=#7(Li)\nentryentity[0].reimburser[1] fbasedataid=#8(Wang)\n"), out);
        assertTrue(out.contains("entryentity[1] id=51, seq=2, billtype=出差申请单（借）"), out);
        assertTrue(out.contains("entryentity[2] id=71, seq=3, billtype=预付单, balanceamount=90, billno=YF-71\n"
                + "entryentity[2].reimburser[0] fbasedataid=#8(Wang)\n"), out);
        // paid back (balance 0) or not yet paid (status C) loans are not offered
        assertFalse(out.contains("JK-62") || out.contains("JK-63"), out);
    }

    @Test
    void nothingSelectedKeepsThePickerOpen() {
        // Only btn_ok is clicked, with nothing selected, so a tip is shown and the picker neither
        // returns nor closes.
        String out = HostRuns.run("repay_selectbill", r -> r.put("events", JSONArray.parseArray("[[\"click\", \"btn_ok\"]]")));
        assertTrue(out.contains("tip: 请选择至少一条单据进行下推。"), out);
        assertFalse(out.contains("returned:") || out.contains("closed"), out);
    }

    @Test
    void dataPermissionLimitsTheBillsButProjectOwnersStillSeeTheirs() {
        // The permission filter "creator = 8" on loan and prepay bills hides JK-61. The prepay
        // bill gets projectower 7 and so stays listed, and seq is renumbered from 1 over the
        // remaining rows.
        String out = HostRuns.run("repay_selectbill", r -> {
            r.put("sysparams", new JSONObject().fluentPut("specialdataperm.er_dailyloanbill", "creator = 8")
                    .fluentPut("specialdataperm.er_prepaybill", "creator = 8"));
            r.getJSONObject("db").getJSONArray("er_prepaybill").getJSONObject(0)
                    .put("projectower", JSONArray.parseArray("[{\"fbasedataid\": 7}]"));
        });
        assertFalse(out.contains("billno=JK-61"), out);
        assertTrue(out.contains("entryentity[0] id=51, seq=1, billtype=出差申请单（借）"), out);
        assertTrue(out.contains("entryentity[1] id=71, seq=2, billtype=预付单"), out);
    }
}
