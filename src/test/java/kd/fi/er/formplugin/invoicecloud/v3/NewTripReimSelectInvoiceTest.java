/*
 * Runs the PC scenarios for the card-grid trip reimbursement: relating picked invoices to chosen
 * travel details, and building trip rows from invoices fetched from the invoice cloud. Most tests
 * edit the scenario JSON before the run and search the printed output. One test instead builds a
 * FireAction directly and checks that HandlerRegistry resolves it. The relation table is checked
 * by index, since two details times two invoices fill rows 0 to 3.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;
import kd.fi.er.formplugin.invoicecloud.v3.handler.NewTripReimSelectInvoicePcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireTypeEnum;
import kd.fi.er.formplugin.invoicecloud.v3.registry.HandlerRegistry;

/** The card-grid trip reimbursement's PC pages: relating invoices to details, building trip rows from invoices. */
class NewTripReimSelectInvoiceTest {

    @Test
    void pickedInvoicesRelateToTheChosenDetails() {
        String out = HostRuns.run("invoicecloud_v3_newtripselect");
        // The picker opens with the filter shown and the already selected invoices excluded.
        assertTrue(out.contains("show form: er_selectmapinvoice ADDNEW {showFilter=true, containselected=false}"), out);
        // Both chosen details, 121 and 122 of trip 1, receive both invoice numbers.
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "id=121", "invoiceno_entry=INV-801,INV-802"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[1] ", "id=122", "invoiceno_entry=INV-801,INV-802"), out);
        // With 2 details × 2 invoices there are four relation rows, and the last one, index 3,
        // pairs invoice 802 with detail 122.
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[3] ", "invoiceentryid=802", "expenseentryid=122"), out);
        // Detail 111 of trip 0 was not chosen, so its line must not go on to an invoice number
        // after its amount.
        assertFalse(out.contains("tripentry[0].entryentity[0] id=111, seq=1, orientryamount=553, invoiceno_entry"), out);
    }

    @Test
    void anActionMadeWithTheValuesOfARegisteredOneFindsItsHandler() {
        // A new FireAction with the same form, key, fire type, target form and handler name must
        // still resolve, so the registry has to match on these values.
        FireAction action = new FireAction("er_tripreimburse_cardgrid", "mapinvoice", FireTypeEnum.CLICK,
                "er_selectmapinvoice", "NewTripReimSelectInvoicePcHandler");
        assertTrue(HandlerRegistry.getHandler(action, false) instanceof NewTripReimSelectInvoicePcHandler);
    }

    @Test
    void noChosenDetailOpensNoPicker() {
        // Removing event 1 leaves no detail chosen, so the message is shown and no picker opens.
        String out = HostRuns.run("invoicecloud_v3_newtripselect", r -> r.getJSONArray("events").remove(1));
        assertTrue(out.contains("请先选择差旅明细。"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void aPairAlreadyRelatedIsNotRelatedTwice() {
        // The preset pair 121/801 stays at index 0 and is not added again, so the rows still end
        // at index 3 with no fifth row.
        String out = HostRuns.run("invoicecloud_v3_newtripselect", r -> r.getJSONObject("data").put("invoiceandexpense",
                JSONArray.parseArray("[{\"expenseentryid\": 121, \"invoiceentryid\": 801}]")));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=801", "expenseentryid=121"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[3] ", "invoiceentryid=802", "expenseentryid=122"), out);
        assertFalse(out.contains("invoiceandexpense[4]"), out);
    }

    @Test
    void invoicesBuildTripRowsUnderTheCurrentTrip() {
        String out = HostRuns.run("invoicecloud_v3_newtripbuild");
        // Building first queries the invoice cloud by the picked serial numbers and invoicing org
        // 100.
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-801, S-802], invoiceOrgId=100}"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "orientryamount=553", "invoiceno_entry=INV-801"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[1] ", "orientryamount=318", "invoiceno_entry=INV-802"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "id=801", "invoicetripstation=1"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "invoiceentryid=802"), out);
        // The new rows go under trip 1, the current trip, and trip 0 gets none.
        assertFalse(out.contains("tripentry[0].entryentity"), out);
    }

    @Test
    void aDeductingCompanyBuildsRowsWithoutTheTax() {
        String out = HostRuns.run("invoicecloud_v3_newtripbuild",
                r -> r.put("sysparams", JSONObject.parseObject("{\"er.100.taxpayertype\": \"1\"}")));
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[1] ", "orientryamount=300", "invoiceno_entry=INV-802"), out);
    }

    @Test
    void builtRowsCarryTheirAmountInTheBillsCurrency() {
        String out = HostRuns.run("invoicecloud_v3_newtripselect_local");
        // Here both amount fields print the same values, 500 and 200.
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "entryamount=500", "orientryamount=500"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[1] ", "entryamount=200", "orientryamount=200"), out);
    }

    @Test
    void anInvoiceThatAlreadyBuiltATripIsLeftOut() {
        // Marking invoice 1 as having already built a trip leaves only INV-801's row.
        String out = HostRuns.run("invoicecloud_v3_newtripbuild", r -> r.getJSONObject("data").getJSONArray("invoiceentry")
                .getJSONObject(1).put("invoicetripstation", "1"));
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "invoiceno_entry=INV-801"), out);
        assertFalse(out.contains("tripentry[1].entryentity[1]"), out);
    }

    @Test
    void closingWithoutInvoicesBuildsNothing() {
        // Clicking OK with nothing picked makes no cloud call and builds no rows.
        String out = HostRuns.run("invoicecloud_v3_newtripbuild", r -> r.getJSONArray("events").set(2,
                JSONArray.parseArray("[\"shown\", [[\"click\", \"btnok\"]]]")));
        assertFalse(out.contains("call INVOICECLOUD"), out);
        assertFalse(out.contains("tripentry[1].entryentity"), out);
    }

    @Test
    void aButtonKeyArrivingAsAToolbarItemStartsNothing() {
        // The handler is matched as a CLICK, as the registry test above uses; the same key sent as
        // an itemClick must start neither the picker nor any relation.
        String out = HostRuns.run("invoicecloud_v3_newtripselect", r -> r.getJSONArray("events").set(2,
                JSONArray.parseArray("[\"itemClick\", \"mapinvoice\"]")));
        assertFalse(out.contains("show form"), out);
        assertFalse(out.contains("invoiceandexpense["), out);
    }
}
