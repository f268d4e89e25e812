package kd.fi.er.business.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Pushes billing-pool bills (er_billingpool) into reimbursement bills: one bill per business item and cost
 * company, one expense row per pool bill for its remaining amount; the pool bills are then being reimbursed (J).
 */
public class AutoPushBillingPoolReimburseTask {

    /** The applier is the user who pushes. */
    public static final String APPLIER_CREATOR = "creator";
    /** The pool bill's own applier. */
    public static final String APPLIER_POOL = "applier";

    /**
     * Creates and saves the reimbursement bills (entity targetEntity) of the pools. pushMode "1" saves them as
     * drafts; applierType says who applies (APPLIER_CREATOR or APPLIER_POOL). Returns the new bills.
     */
    public List<DynamicObject> processPools(DynamicObject[] pools, String targetEntity, Long userId, String pushMode,
            String applierType) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject pool : pools) {
            Long applier = APPLIER_POOL.equals(applierType) ? ErCommonUtils.getPk(pool.get("applier")) : userId;
            String key = ErCommonUtils.getPk(pool.get("bizitem")) + "/" + ErCommonUtils.getPk(pool.get("costcompany")) + "/" + applier;
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(pool);
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject first = group.get(0);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            bill.set("applier", loadRef("bos_user", APPLIER_POOL.equals(applierType) ? first.get("applier") : userId));
            bill.set("bizitem", first.get("bizitem"));
            bill.set("costcompany", first.get("costcompany"));
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject pool : group) {
                DynamicObject row = rows.addNew();
                row.set("seq", rows.size());
                row.set("expenseamount", pool.getBigDecimal("oribalanceamount"));
                row.set("billingpool", pool);
            }
            bills.add(bill);
        }
        if ("1".equals(pushMode)) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        for (DynamicObject pool : pools) {
            pool.set("billstatus", "J");
        }
        SaveServiceHelper.update(pools);
        return bills;
    }

    private static DynamicObject loadRef(String entity, Object id) {
        Long pk = ErCommonUtils.getPk(id);
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
