/*
 * Runs the ai_workbench_edit scenario, whose default data and events fill in a workbench entry,
 * and checks the captions, icon, parameter JSON and operation-type choices it produces. The
 * variants edit the run before it starts: they supply a name already given, put a supplier value
 * into the fourth event, set and then clear the form id and menu group, close the parameter and
 * icon pickers with null, or load stored entry 5 with no events.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class WorkBenchEditTest {

    @Test
    void editingAWorkbenchEntryFillsCaptionsIconAndParametersAndSavesItDone() {
        String out = HostRuns.run("ai_workbench_edit");
        // The parameter form opens in add mode and receives the current parameter as its params.
        assertTrue(out.contains("show form: er_devp_entryparameter ADDNEW {params={billType=daily}}"), out);
        assertTrue(out.contains("control operationtype: {items=[book=Book, order=View orders]}"), out);
        assertTrue(out.contains("icon=icons/daily.png, billtypename=Daily reimbursement"), out);
        assertTrue(out.contains("menugroupname=Daily expenses, name=Daily reimbursement, status=C"), out);
        assertTrue(out.contains("appnumname=Expense reimbursement"), out);
        // The saved parameter is JSON text holding both billType and source.
        assertTrue(out.contains("parameter={\"billType\":\"daily\",\"source\":\"workbench\"}"), out);
    }

    @Test
    void ctripKeepsTheStarAssistantAndANameAlreadyGivenIsKept() {
        String out = HostRuns.run("ai_workbench_edit", r -> {
            r.getJSONObject("data").put("name", "My daily");
            // Event index 3 carries the supplier value at position 2; with this value the starai
            // option joins the operation types.
            r.getJSONArray("events").getJSONArray(3).set(2, "XIECHENG");
        });
        assertTrue(out.contains("control operationtype: {items=[book=Book, order=View orders, starai=Star AI assistant]}"), out);
        assertTrue(out.contains("name=My daily"), out);
    }

    @Test
    void clearingTheBillTypeAndGroupClearsTheirCaptions() {
        // The form id is cleared with null and the menu group with an empty string, so both count
        // as cleared; the name filled from the first form id stays.
        String out = HostRuns.run("ai_workbench_edit", r -> r.put("events", JSON.parseArray(
                "[[\"setValue\",\"formid\",1],[\"setValue\",\"menugroup\",\"trip\"],"
                + "[\"setValue\",\"formid\",null],[\"setValue\",\"menugroup\",\"\"]]")));
        assertFalse(out.contains("billtypename="), out);
        assertFalse(out.contains("menugroupname="), out);
        assertTrue(out.contains("name=Trip request"), out);
    }

    @Test
    void closingTheParameterFormWithoutDataKeepsTheParameter() {
        // The parameter is set directly as JSON text, then both pickers close with null data.
        // Neither close may overwrite the parameter or write an icon.
        String out = HostRuns.run("ai_workbench_edit", r -> r.put("events", JSON.parseArray(
                "[[\"setValue\",\"parameter\",\"{\\\"a\\\":\\\"1\\\"}\"],[\"closed\",\"parameterCallBack\",null],"
                + "[\"closed\",\"workbenchicon\",null]]")));
        assertTrue(out.contains("parameter={\"a\":\"1\"}"), out);
        assertFalse(out.contains("icon="), out);
    }

    @Test
    void aLoadedEntryOfAnotherSupplierHidesTheStarAssistant() {
        String out = HostRuns.run("ai_workbench_edit", r -> {
            r.put("pkId", 5);
            // Replaces the stored settings with one entry, id 5, under another supplier, and
            // removes the events so that only the load path runs.
            r.getJSONObject("db").put("er_workbench_setting", JSON.parseArray(
                    "[{\"id\":5,\"number\":\"WB05\",\"supplier\":\"MEITUAN\"}]"));
            r.remove("events");
        });
        assertTrue(out.contains("control operationtype: {items=[book=Book, order=View orders]}"), out);
    }
}
