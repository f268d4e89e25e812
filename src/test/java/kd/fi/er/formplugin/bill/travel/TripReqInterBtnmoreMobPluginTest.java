/*
 * Tests the more-actions page. Clicking a registered button returns its key with the opener's bill
 * params and closes the page, while a button that is not registered does nothing.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterBtnmoreMobPluginTest {

    @Test
    void changeReturnsItsKeyWithTheOpenersParamsAndCloses() {
        String out = HostRuns.run("bill_btnmore");
        assertTrue(out.contains("returned: {billno=CCSQ-0001, buttonKey=btn_change, billId=1001}"));
        // Newlines on both sides make closed match a whole line of output.
        assertTrue(out.contains("\nclosed\n"));
    }

    @Test
    void unregisteredButtonDoesNothing() {
        String out = HostRuns.run("bill_btnmore", r -> {
            JSONArray events = new JSONArray();
            events.add(JSONArray.parseArray("[\"click\", \"btn_cancel\"]"));
            r.put("events", events);
        });
        assertFalse(out.contains("returned"));
        // indexOf giving -1 means closed appears nowhere in the output.
        assertEquals(-1, out.indexOf("closed"));
    }
}
