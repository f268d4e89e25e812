package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.EntityTypeEnum;

/**
 * Expense quota control of reimbursement bills.
 */
public class ReimburseControlUtils {

    /**
     * Whether a bill's amounts count against quotas: its kind's code ("1" daily, "2" trip, "3" public,
     * "4" card-grid trip reimbursement) is among the company's controlled kinds.
     */
    public static boolean enableQuota(String entityId, List<String> ctlBillTypes) {
        String code = getCtlBillType(entityId);
        return code != null && ctlBillTypes != null && ctlBillTypes.contains(code);
    }

    private static String getCtlBillType(String entityId) {
        EntityTypeEnum type = ErEntityTypeUtils.getEntityType(entityId);
        if (type == null) {
            return null;
        }
        switch (type) {
            case DAILYREIMBURSEBILL:
                return "1";
            case TRIPREIMBURSEBILL:
                return "2";
            case PUBLICREIMBURSEBILL:
                return "3";
            case TRIPREIMBURSE_CARDGRID:
                return "4";
            default:
                return null;
        }
    }

    /** The company whose quotas a bill uses: its cost company ("costcompany"), else its company. */
    public static DynamicObject getReimburseControlCompany(DynamicObject bill) {
        if (bill.containsProperty("costcompany") && bill.get("costcompany") instanceof DynamicObject) {
            return bill.getDynamicObject("costcompany");
        }
        return bill.containsProperty("company") ? bill.getDynamicObject("company") : null;
    }
}
