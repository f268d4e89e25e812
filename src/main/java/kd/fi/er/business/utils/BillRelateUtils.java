package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Values carried between related bills (trip request and trip reimbursement).
 */
public class BillRelateUtils {

    /**
     * Copies a multi-select field (travelers, ways) of the source bills' trip entries onto the target bill's trip
     * entries: each target trip entry takes the field of the source trip entry it came from (its
     * tripentrysourceid), or, when it names none that is found, of the source trip entry at the same position
     * (the source bills' trip entries taken bill after bill). The target rows are new rows with the same
     * references.
     */
    public static void getTargetTripentryMulFieldKeyInfoMutiBOTP(String fieldKey, DynamicObject[] sourceBills,
                                                                 MainEntityType srcMainType, MainEntityType tgtMainType,
                                                                 DynamicObject targetBill) {
        List<DynamicObject> sourceEntrys = new ArrayList<>();
        for (DynamicObject sourceBill : sourceBills) {
            sourceEntrys.addAll(sourceBill.getDynamicObjectCollection("tripentry"));
        }
        DynamicObjectCollection targetEntrys = targetBill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < targetEntrys.size(); i++) {
            DynamicObject targetEntry = targetEntrys.get(i);
            DynamicObject sourceEntry = null;
            long sourceId = targetEntry.containsProperty("tripentrysourceid") ? targetEntry.getLong("tripentrysourceid") : 0L;
            for (DynamicObject candidate : sourceEntrys) {
                if (sourceId != 0L && sourceId == candidate.getLong("id")) {
                    sourceEntry = candidate;
                }
            }
            if (sourceEntry == null && i < sourceEntrys.size()) {
                sourceEntry = sourceEntrys.get(i);
            }
            if (sourceEntry == null) {
                continue;
            }
            DynamicObjectCollection targetValues = targetEntry.getDynamicObjectCollection(fieldKey);
            targetValues.clear();
            for (DynamicObject value : sourceEntry.getDynamicObjectCollection(fieldKey)) {
                DynamicObject row = new DynamicObject(targetValues.getDynamicObjectType());
                row.set("fbasedataid", value.get("fbasedataid"));
                targetValues.add(row);
            }
        }
    }

    /**
     * The value of a row's multi-select field holding the given rows (none when null) and one more row referencing
     * the given basedata, as a new collection of the field's row type.
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject row, DynamicObjectCollection current,
                                                                 String fieldKey, DynamicObject value) {
        DynamicObjectCollection field = row.getDynamicObjectCollection(fieldKey);
        DynamicObjectCollection result = new DynamicObjectCollection(field.getDynamicObjectType(), null);
        if (current != null) {
            for (DynamicObject old : current) {
                DynamicObject copy = new DynamicObject(field.getDynamicObjectType());
                copy.set("fbasedataid", old.get("fbasedataid"));
                result.add(copy);
            }
        }
        DynamicObject added = new DynamicObject(field.getDynamicObjectType());
        added.set("fbasedataid", value);
        result.add(added);
        return result;
    }

    /**
     * Whether a trip reimbursement already takes up the trip request (a write-off row naming the request's id or
     * number); if so the user is told which one.
     */
    public static boolean existReimburse(DynamicObject reqBill, kd.bos.form.IFormView view) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("writeoffapply.sourceapplybillid", "=",
                String.valueOf(reqBill.getPkValue())).or("writeoffapply.applybillno", "=", reqBill.getString("billno"));
        DynamicObjectCollection reimbursements = kd.bos.servicehelper.QueryServiceHelper.query("er_tripreimbursebill",
                "billno", filter.toArray());
        if (reimbursements.isEmpty()) {
            return false;
        }
        view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                "出差申请单%1$s已生成报销单%2$s，不能再次下推。", "BillRelateUtils_0", "fi-er-business"),
                reqBill.getString("billno"), reimbursements.get(0).getString("billno")));
        return true;
    }
}
