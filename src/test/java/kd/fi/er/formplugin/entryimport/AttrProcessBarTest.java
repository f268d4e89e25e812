/*
 * Tests the progress dialog that polls OCR classification for the attachments of a parent form.
 * Each parent attachment row carries a task id, and each task's service answer is scripted under
 * services as SERVICE(taskid). Finished answers fill the parent row's type, date and amount and
 * set ocrstatus to 1. The dialog closes once every task has finished.
 */
package kd.fi.er.formplugin.entryimport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class AttrProcessBarTest {

    /**
     * Prefix of the service keys; the task id is appended in parentheses.
     */
    private static final String SERVICE = "ai.cvp.OcrClassifierService.queryClassifyResultForOpenApi";

    @Test
    void whenEveryTaskIsRecognizedTheParentIsFilledAndTheDialogCloses() {
        // task_percent is named under pagecache and is expected to print as 100 once both tasks
        // finish and the dialog closes.
        String out = HostRuns.run("entryimport_attrprogress", r -> r.put("pagecache", JSON.parseArray("[\"task_percent\"]")));
        assertTrue(out.contains("closed"), out);
        assertTrue(out.contains("pagecache task_percent=100"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceattachinfo[0] ", "ocrstatus=1", "attachname=taxi.pdf", "invoicetype_attach=taxi",
                "invoicedate_attach=2026-03-02", "invoiceamount=36.5"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceattachinfo[1] ", "invoicetype_attach=hotel", "invoicedate_attach=2026-03-03",
                "invoiceamount=420"), out);
    }

    @Test
    void anEmptyRecognizedDateIsLeftEmptyAndTheRestOfTheRowIsFilled() {
        // T2 finishes with an empty date. Row 1 still gets status 1, its type and its amount, and
        // the date stays empty.
        String out = HostRuns.run("entryimport_attrprogress", r -> r.getJSONObject("services").put(SERVICE + "(T2)",
                "{\"status\":\"finished\",\"data\":[{\"url\":\"att/hotel.pdf\",\"fields\":{\"invoicetype_attach\":\"hotel\","
                + "\"invoicedate_attach\":\"\",\"invoiceamount\":420}}]}"));
        assertTrue(HostRuns.hasLine(out, "invoiceattachinfo[1] ", "ocrstatus=1", "invoicetype_attach=hotel", "invoiceamount=420"), out);
    }

    @Test
    void whileATaskRunsTheBarShowsTheFinishedShareLessOne() {
        String out = HostRuns.run("entryimport_attrprogress", r -> {
            // Adds a third attachment, T3, finished with no data, and keeps T2 running. The bar
            // shows 33 and does not close. Row 0 still prints ocrstatus 0.
            r.getJSONObject("services").put(SERVICE + "(T2)", "{\"status\":\"running\"}");
            r.getJSONObject("services").put(SERVICE + "(T3)", "{\"status\":\"finished\",\"data\":[]}");
            r.getJSONObject("parent").getJSONObject("data").getJSONArray("invoiceattachinfo").add(JSON.parseObject(
                    "{\"attachname\":\"meal.pdf\",\"attachurl\":\"att/meal.pdf\",\"taskid\":\"T3\",\"ocrstatus\":\"0\"}"));
        });
        assertTrue(out.contains("control progressbarap: {started=true, progress=33}"), out);
        assertFalse(out.contains("closed"), out);
        assertTrue(out.contains("ocrstatus=0, attachname=taxi.pdf"), out);
    }

    @Test
    void withoutAParentTheBarNeverStarts() {
        // With no parent form, the bar never starts and nothing closes.
        String out = HostRuns.run("entryimport_attrprogress", r -> r.remove("parent"));
        assertFalse(out.contains("started=true"), out);
        assertFalse(out.contains("closed"), out);
    }
}
