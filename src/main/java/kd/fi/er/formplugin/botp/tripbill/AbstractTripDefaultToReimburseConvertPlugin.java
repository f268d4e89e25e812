package kd.fi.er.formplugin.botp.tripbill;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * The base of the default trip request to trip reimbursement conversions: after the trip entries are mapped, the
 * trip orders booked under the requests that are not reimbursed yet become expense detail rows of the
 * reimbursement.
 */
public abstract class AbstractTripDefaultToReimburseConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Adds one expense detail row ("entryentity") per unreimbursed order (er_allorderbill) booked under the source
     * requests of a target bill (the order's oabillnum is the request's bill number): under the first trip entry
     * that came from that request, with the order's form, number and total amount. Orders already on the bill
     * are not added again; a bill without trip entries gets none.
     */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro,
                                  DynamicObject targetBill) {
        @SuppressWarnings("unchecked")
        List<DynamicObject> sourceRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
        DynamicObjectCollection tripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        if (sourceRows == null || sourceRows.isEmpty() || tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        // request bill number -> the request's trip entry ids
        Map<String, Set<Long>> requestEntrys = new LinkedHashMap<>();
        for (DynamicObject row : sourceRows) {
            Object billNo = srcfldPro.get("billno").getValue(row);
            if (billNo == null) {
                continue;
            }
            Set<Long> entryIds = requestEntrys.computeIfAbsent(billNo.toString(), k -> new LinkedHashSet<>());
            DynamicProperty entryId = srcfldPro.get("tripentry.id");
            if (entryId != null && entryId.getValue(row) != null) {
                entryIds.add(((Number) entryId.getValue(row)).longValue());
            }
        }
        if (requestEntrys.isEmpty()) {
            return;
        }
        Set<String> orderNums = new LinkedHashSet<>();
        for (DynamicObject tripEntry : tripEntrys) {
            for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
                if (detail.getString("ordernum") != null && !detail.getString("ordernum").isEmpty()) {
                    orderNums.add(detail.getString("ordernum"));
                }
            }
        }
        for (DynamicObject order : CommonServiceHelper.getTripOrderByNumber(requestEntrys.keySet(), false)) {
            if (!orderNums.add(order.getString("ordernum"))) {
                continue;
            }
            Set<Long> entryIds = requestEntrys.get(order.getString("oabillnum"));
            DynamicObject tripEntry = tripEntrys.get(0);
            for (DynamicObject candidate : tripEntrys) {
                if (entryIds != null && entryIds.contains(candidate.getLong("tripentrysourceid"))) {
                    tripEntry = candidate;
                    break;
                }
            }
            DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.addNew();
            detail.set("seq", details.size());
            detail.set("orderformid", order.getString("orderformid"));
            detail.set("ordernum", order.getString("ordernum"));
            detail.set("orientryamount", order.getBigDecimal("totalamount"));
        }
    }
}
