/*
 * Checks the AI import of the mobile new trip reimbursement. While recognition is pending a
 * progress bar opens and nothing is queried or written, and travel invoices missing a start city
 * or carrier date stop the click. OCR off or a recognised attachment shows no progress, and a
 * confirmation closed without data imports nothing. The last test skips the page flow: it runs
 * BuildTripAndMatchingInvoiceService on a view and reads the trips and page cache it writes.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.BuildTripAndMatchingInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForNewTripReimMobAiPluginTest {

    private static final String RUN = "invoicecloud_v2_newtripmobai";

    @Test
    void pendingRecognitionWaitsThenTheAiLicenceRefusesTheImport() {
        String out = HostRuns.run(RUN);
        // The progress page opens, but there is no INVOICECLOUD call, no er_aitripconfirm_mb page
        // and no detail row. The existing trip from Beijing to Shanghai is kept.
        assertTrue(out.contains("show form: er_attrprogressbar"));
        assertFalse(out.contains("call INVOICECLOUD"));
        assertFalse(out.contains("er_aitripconfirm_mb"));
        assertFalse(out.contains("entryentity[0]"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "from=#1(Beijing)", "to=#2(Shanghai)"));
    }

    @Test
    void travelInvoiceWithoutStartCityStopsTheClick() {
        String out = HostRuns.run(RUN + "_nostartcity");
        // The tip says the start city, destination and ride date of a big-transport invoice, here
        // of type Train ticket, cannot be empty. The click opens nothing.
        assertTrue(out.contains("tip: 大交通发票（Train ticket）的“出发城市”、“目的城市”及“乘车/机日期”影响系统自动生成行程信息的准确性，不能为空，请补齐。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void travelInvoiceWithoutCarrierDateStopsTheClickButOtherTypesAreNotChecked() {
        // Removing the second invoice's carrierdate also gives the tip.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("data").getJSONArray("invoiceentry")
                .getJSONObject(1).remove("carrierdate"));
        assertTrue(out.contains("tip: 大交通发票（Train ticket）"));
        // Removing detailedtravel from the second invoice type takes that type out of the check:
        // no tip appears and the progress page opens.
        String other = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_invoicetype")
                .getJSONObject(1).remove("detailedtravel"));
        assertFalse(other.contains("tip:"));
        assertTrue(other.contains("show form: er_attrprogressbar"));
    }

    @Test
    void withoutOcrOrPendingAttachmentNoProgressIsShown() {
        // Two separate runs: one sets the first er_stdconfig value to false, the other sets the
        // first attachment's ocrstatus to 1. Neither opens a page or queries.
        String ocrOff = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_stdconfig")
                .getJSONObject(0).put("value", "false"));
        assertFalse(ocrOff.contains("show form"));
        assertFalse(ocrOff.contains("call INVOICECLOUD"));
        String recognised = HostRuns.run(RUN, run -> run.getJSONObject("data").getJSONArray("invoiceattachinfo")
                .getJSONObject(0).put("ocrstatus", "1"));
        assertFalse(recognised.contains("show form"));
        assertFalse(recognised.contains("call INVOICECLOUD"));
    }

    @Test
    void confirmationClosedWithoutTripsImportsNothing() {
        // The only event is a close of ainewimportinvoice with null data.
        String out = HostRuns.run(RUN, run -> run.put("events", JSONArray.parseArray(
                "[[\"closed\", \"ainewimportinvoice\", null]]")));
        assertFalse(out.contains("call INVOICECLOUD"));
        assertFalse(out.contains("entryentity[0]"));
        assertFalse(out.contains("show form"));
    }

    /** Builds the bill's trips from its two tickets, as the AI import does once its licence lets it. */
    private static IFormView buildTrips(Consumer<JSONObject> change) {
        // The run prepares the data. The view the service then works on is taken by the page id
        // through FormView.openPage.
        HostRuns.run("invoicecloud_v2_buildtrip_cities", change);
        IFormView view = FormView.openPage("er_tripreimburse_cardgrid-page");
        // The context holds that view and two invoices, S-621 and S-622.
        InvoiceContext context = new InvoiceContext();
        context.setExtView(view);
        InvoiceEntryBO first = new InvoiceEntryBO();
        first.setSerialNo("S-621");
        InvoiceEntryBO second = new InvoiceEntryBO();
        second.setSerialNo("S-622");
        context.setInvoiceEntryBOs(Arrays.asList(first, second));
        // Only S-621 is listed among the merged invoices, with itself as its single member.
        context.getMergedInvoices().put("S-621", Collections.singletonList(first));
        // process builds trips and matches invoices on the view's model and page cache, which the
        // assertions then read.
        new BuildTripAndMatchingInvoiceService(context).process();
        return view;
    }

    @Test
    void tripsAreComparedAndWrittenByTheirCitiesNames() {
        IFormView view = buildTrips(r -> { });
        // AITRIPRECORDS holds JSON. Its first deleteRecord entry carries the city names Suzhou and
        // Qingdao, and the whole entry is shown on failure.
        JSONObject manual = JSON.parseObject(view.getPageCache().get("AITRIPRECORDS")).getJSONArray("deleteRecord").getJSONObject(0);
        assertEquals("Suzhou", manual.getString("fromCity"), manual.toJSONString());
        assertEquals("Qingdao", manual.getString("toCity"), manual.toJSONString());

        // Without tripentry in the data, the built trip's from and to must hold the city keys 7L
        // and 8L.
        view = buildTrips(r -> r.getJSONObject("data").remove("tripentry"));
        DynamicObject trip = view.getModel().getEntryRowEntity("tripentry", 0);
        assertEquals(7L, trip.getDynamicObject("from").getPkValue());
        assertEquals(8L, trip.getDynamicObject("to").getPkValue());
    }
}
