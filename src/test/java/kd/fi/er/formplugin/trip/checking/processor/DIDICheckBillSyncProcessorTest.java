/*
 * Runs the monthly-sync processor scenario for one supplier and checks the calls it makes per
 * product type, the detail rows it inserts and the result it hands back to the form that started
 * it. The default run lists every type except 8 and fetches each listed bill through that type's
 * own API. Rides are settled through a separate settlement call. The other tests add a field
 * mapping, a plugin flag or a sync setting, or take stored answers away, to steer or break that
 * path.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class DIDICheckBillSyncProcessorTest {

    private static final String RUN = "trip_checking_didisync";

    @Test
    void allKindsButMealsAreListedAndRidesSettledThroughTheSupplierService() {
        String out = HostRuns.run(RUN);
        for (String type : new String[]{"1", "2", "3", "4", "5", "6", "7", "9"}) {
            // The trailing ", " keeps a type such as 1 from being matched inside a longer value
            // like 10, and the message names the type that is missing.
            assertTrue(out.contains("operationtype=" + type + ", "), type + "\n" + out);
        }
        assertFalse(out.contains("operationtype=8"), out);
        assertTrue(out.contains("call DIDI D_SyncCheckBill_Plane {") && out.contains("bill_id=F1"), out);
        // Exactly two car calls, one for each listed ride bill.
        assertTrue(count(out, "call DIDI D_SyncCheckBill_Car {") == 2, out);
        // The settlement call covers the whole period for product type 0 and organization 100.
        assertTrue(out.contains("call DIDI SyncSettlements {beginDate=2026-03-01, endDate=2026-03-31, productType=0, org=100}"), out);
        // The inserted detail takes the next generated id, the order and checking bill numbers
        // from the answer, and the amount as a decimal.
        assertTrue(out.contains("insert er_vehiclecheckingbill #100001 [id=100001, ordernum=O1, checkingbillnum=C1-6, server=DIDI,"
                + " operationtype=6, settlementamount=35.5, happenddate=2026-03-03]"), out);
        // the details only: the checking bill itself is not made here
        assertFalse(out.contains("er_checkingbill #"), out);
        assertTrue(out.contains("returned: {isSuccess=true}\nclosed"), out);
    }

    @Test
    void aVehicleMappingKeepsRidesInTheMappingsUnlessAServicePluginTakesThem() {
        String mapped = HostRuns.run(RUN, r -> r.getJSONObject("db").getJSONArray("er_trip_fieldmapping").add(JSON.parseObject(
                "{\"id\": 12, \"number\": \"D_SyncVehicleCheckBill\", \"enable\": true, \"server\": 1, \"function\": \"er_vehiclecheckingbill\"}")));
        // With an enabled vehicle mapping and no plugin, rides go through the mapped car calls and
        // the settlement call is skipped.
        assertFalse(mapped.contains("SyncSettlements"), mapped);
        assertTrue(mapped.contains("call DIDI D_SyncCheckBill_Car"), mapped);
        String plugin = HostRuns.run(RUN, r -> {
            r.getJSONObject("db").getJSONArray("er_trip_fieldmapping").add(JSON.parseObject(
                    "{\"id\": 12, \"number\": \"D_SyncVehicleCheckBill\", \"enable\": true, \"server\": 1, \"function\": \"er_vehiclecheckingbill\"}"));
            // The checkingInvoke plugin function hands the ride types back to the settlement
            // service.
            r.getJSONObject("db").getJSONArray("er_biz_info").getJSONObject(0).put("pluginfunctions", "checkingInvoke");
        });
        // No list request is made for types 6, 7 or 9 once the plugin takes them.
        assertFalse(plugin.contains("operationtype=6, need") || plugin.contains("operationtype=7, need") || plugin.contains("operationtype=9, need"), plugin);
        assertTrue(plugin.contains("call DIDI SyncSettlements"), plugin);
    }

    @Test
    void rootBillsAreSyncedOnlyWhenTheSettingAsksForThem() {
        // A type-3 list answer holding a single bill whose pid is "0".
        String root = "{\"server\": \"DIDI\", \"api\": \"D_SyncCheckBill_List\", \"match\": {\"operationtype\": \"3\"},"
                + " \"response\": {\"data\": {\"list\": [{\"bill_id\": \"R1\", \"pid\": \"0\"}]}}}";
        // The answer is placed ahead of the other stored answers. Without the setting, no call
        // carries that bill's id.
        String skipped = HostRuns.run(RUN, r -> r.getJSONObject("db").getJSONArray("supplier_server").add(0, JSON.parseObject(root)));
        assertFalse(skipped.contains("bill_id=R1"), skipped);
        String synced = HostRuns.run(RUN, r -> {
            r.getJSONObject("db").getJSONArray("supplier_server").add(0, JSON.parseObject(root));
            // The setting Obtain_the_root_bill with value "1" makes the root bill fetched through
            // the hotel call.
            r.getJSONObject("db").put("er_trip_syncconfig",
                    JSON.parseArray("[{\"id\": 1, \"number\": \"Obtain_the_root_bill\", \"value\": \"1\"}]"));
        });
        assertTrue(synced.contains("call DIDI D_SyncCheckBill_Hotel") && synced.contains("bill_id=R1"), synced);
    }

    @Test
    void aFailedListCallStopsTheSyncAndIsReturnedToTheParent() {
        // With no stored answers at all, the first list call fails.
        String out = HostRuns.run(RUN, r -> r.getJSONObject("db").put("supplier_server", JSON.parseArray("[]")));
        assertTrue(out.contains("detail=商旅集成,字段映射调用失败。") && out.contains("isSuccess=false"), out);
        // Only one list call is made, so the processor stops at the first failure and does not try
        // the other types.
        assertTrue(count(out, "call DIDI D_SyncCheckBill_List") == 1, out);
        assertFalse(out.contains("SyncSettlements"), out);
    }

    @Test
    void aSupplierServiceWithoutAnswerFailsTheFetch() {
        // Removes the fourth stored answer. The run then reports that the supplier returned no
        // data.
        String out = HostRuns.run(RUN, r -> r.getJSONObject("db").getJSONArray("supplier_server").remove(3));
        assertTrue(out.contains("商旅集成,服务商{DIDI}未返回数据。") && out.contains("isSuccess=false"), out);
        // No vehicle detail is inserted once that answer is missing.
        assertFalse(out.contains("insert er_vehiclecheckingbill"), out);
    }

    private static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
