/*
 * Tests SmartReimburseHelper by loading a run with Host.prepare, calling the helper directly, and
 * then reading the result map and the changes recorded in Store. Bill calls import the invoices of
 * the given serial numbers onto the bill with the given id and save it. They stop with success
 * false and a message when the bill status, the invoice lookup or the AI trip pre-check forbids
 * it. Page calls put the invoices on an open view without saving, and BillType.resolve picks the
 * form and import plugin.
 */
package kd.fi.er.formplugin.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.fi.er.formplugin.HostRuns;

class SmartReimburseHelperTest {

    /** Prepares the run as Host does and makes the run file's call, as a caller of the open API would. */
    private static Map<String, Object> call(JSONObject run) {
        // Host.prepare runs first so the helper works on this run's db and parameters. The call
        // object supplies the bill id and serial numbers, while the bill type is fixed to
        // er_tripreimburse_cardgrid.
        Host.prepare(run.toJSONString());
        JSONObject call = run.getJSONObject("call");
        return SmartReimburseHelper.smartReimburse(SmartReimburseHelper.BillType.resolve("er_tripreimburse_cardgrid"),
                call.getLong("billId"), call.getJSONArray("serialNos").toJavaList(String.class));
    }

    /**
     * Joins the current Store's recorded changes with line breaks, so an empty list gives an empty
     * string.
     */
    private static String changes() {
        return String.join("\n", Store.current().changes());
    }

    @Test
    void importsTheInvoicesOntoTheBillAndSavesIt() {
        Map<String, Object> result = call(HostRuns.load("openapi_smartreimburse"));
        assertEquals(true, result.get("success"));
        assertEquals("TR-1001", result.get("billNo"));
        assertEquals("1001", result.get("billId"));
        String changes = changes();
        assertTrue(changes.contains("update er_tripreimburse_cardgrid #1001"), changes);
        assertTrue(changes.contains("serialno=S-1") && changes.contains("serialno=S-2"), changes);
    }

    @Test
    void onlyTheInvoicesOfTheGivenSerialNumbersAreImported() {
        assertEquals(true, call(HostRuns.load("openapi_smartreimburse_serialnos")).get("success"));
        String changes = changes();
        // SR-72 is not among the serial numbers passed, so it must not reach the changes.
        assertTrue(changes.contains("serialno=SR-71") && !changes.contains("SR-72"), changes);
    }

    @Test
    void onlySavedOrRejectedBillsAreReimbursed() {
        Map<String, Object> result = call(HostRuns.load("openapi_smartreimburse_audited"));
        assertEquals(false, result.get("success"));
        // Status C is refused before any write, so the change list stays empty.
        assertEquals("bill status does not allow editing, current status: C", result.get("message"));
        assertEquals("", changes());

        JSONObject rejected = HostRuns.load("openapi_smartreimburse_audited");
        rejected.getJSONObject("db").getJSONArray("er_tripreimburse_cardgrid").getJSONObject(0).put("billstatus", "D");
        assertEquals(true, call(rejected).get("success"));
    }

    @Test
    void stopsWhenTheInvoiceCloudKnowsNoneOfTheSerialNumbers() {
        JSONObject run = HostRuns.load("openapi_smartreimburse");
        // An empty data array in the supplier_server response means no serial number matched, and
        // the call stops before saving.
        run.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(0).getJSONObject("response")
                .put("data", new JSONArray());
        Map<String, Object> result = call(run);
        assertEquals(false, result.get("success"));
        assertEquals("no invoice found for given serial numbers", result.get("message"));
        assertTrue(!changes().contains("update"), changes());
    }

    @Test
    void aTravelInvoiceWithoutItsRouteStopsTheAiTripsAndTheSave() {
        JSONObject run = HostRuns.load("openapi_smartreimburse");
        // Marking the invoice type as detailedtravel requires route details these invoices lack,
        // so the AI pre-check fails and nothing is saved.
        run.getJSONObject("db").getJSONArray("er_invoicetype").getJSONObject(0).put("detailedtravel", true);
        Map<String, Object> result = call(run);
        assertEquals(false, result.get("success"));
        assertEquals("AI smart reimburse pre-check failed", result.get("message"));
        assertTrue(!changes().contains("update"), changes());
    }

    @Test
    void thePageCallNeedsAnOpenPage() {
        // No view is open under this page id, so the call fails and names the id.
        Map<String, Object> result = SmartReimburseHelper.smartReimburseByPageId("no-such-page", Arrays.asList("S-1"));
        assertEquals(false, result.get("success"));
        assertEquals("view not found for pageId: no-such-page", result.get("message"));
    }

    @Test
    void theBillTypeTakesItsImportPluginFromTheEnabledPluginConfiguration() {
        JSONObject run = HostRuns.load("openapi_smartreimburse");
        // Entity 7 ties er_tripreimburse_cardgrid to this plugin configuration. Only the enabled
        // plugin entry is taken, and its simple class name becomes the import keyword.
        run.getJSONObject("db").put("bos_entityobject", JSONArray.parseArray(
                "[{\"id\": 7, \"number\": \"er_tripreimburse_cardgrid\"}]"));
        run.getJSONObject("db").put("er_invoicepginfo", JSONArray.parseArray("[{\"id\": 1, \"billgroup\": 7, \"bizitem\": 5,"
                + " \"clienttype\": \"1\", \"enable\": \"1\", \"pluginentry\": ["
                + "{\"invoicepluginpath\": \"x.OffPlugin\", \"pluginenable\": false},"
                + "{\"invoicepluginpath\": \"x.y.ImportInvoiceForNewTripReimHeadPCPlugin\", \"pluginenable\": true}]}]"));
        Host.prepare(run.toJSONString());
        // Bizitem 5 matches the enabled configuration row, which maps to form
        // er_tripreimburse_cardgrid and needs AI trips.
        SmartReimburseHelper.BillType configured = SmartReimburseHelper.BillType.resolve("er_tripreimbursebill", 5L);
        assertEquals("er_tripreimburse_cardgrid", configured.getFormId());
        assertEquals("ImportInvoiceForNewTripReimHeadPCPlugin", configured.getImportPluginKeyword());
        assertEquals("x.y.ImportInvoiceForNewTripReimHeadPCPlugin", configured.getImportPluginClassName());
        assertTrue(configured.isNeedAiTrip());

        // Bizitem 6 matches no configuration row and gets
        // ImportInvoiceForNewTripPCWithoutExpenseItem instead. A daily reimbursement bill resolves
        // to its own form id.
        SmartReimburseHelper.BillType other = SmartReimburseHelper.BillType.resolve("er_tripreimbursebill", 6L);
        assertEquals("ImportInvoiceForNewTripPCWithoutExpenseItem", other.getImportPluginKeyword());
        assertEquals("er_dailyreimbursebill", SmartReimburseHelper.BillType.resolve("er_dailyreimbursebill").getFormId());
    }

    @Test
    void onAnOpenPageTheInvoicesGoOntoThePageWithoutSaving() {
        Host.prepare(HostRuns.load("openapi_smartreimburse").toJSONString());
        // A view is opened and its model loaded with bill 1001 before the page call, so the helper
        // can find the page by its id.
        kd.bos.form.IFormView view = kd.fi.er.business.utils.ErAIUtils.getView("er_tripreimburse_cardgrid");
        kd.fi.er.business.utils.ErAIUtils.getModel(view, 1001L);
        Map<String, Object> result = SmartReimburseHelper.smartReimburseByPageId(view.getPageId(), Arrays.asList("S-1", "S-2"));
        assertEquals(true, result.get("success"), String.valueOf(result));
        assertEquals("er_tripreimburse_cardgrid", result.get("entityId"));
        assertEquals(2, view.getModel().getEntryRowCount("invoiceentry"));
        // The page call marks the view's show parameter with fromAiReimburse.
        assertEquals("true", view.getFormShowParameter().getCustomParam("fromAiReimburse"));
        assertTrue(!changes().contains("update"), changes());
    }
}
