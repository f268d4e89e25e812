package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Associating a repayment bill (er_repaymentbill) with the receipt bills (cas_recbill) that collected it: its
 * receipt rows ("recentry") and the tracking links from the repayment to those receipts.
 */
public class RepaymentAssociateUtil {

    private static final String REPAYMENT_BILL = "er_repaymentbill";
    private static final String REC_BILL = "cas_recbill";
    /** The permission item "associate receipts" of the repayment bill. */
    private static final String PERM_ASSOCIATE_REC = "associaterec";
    /** buildrelationway: the repayment was pushed down to a receipt bill. */
    private static final String RELATION_BY_PUSH = "1";

    /** Whether the current user may associate receipts with repayment bills in any organization. */
    public static boolean hasPermissionForAssoiate(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                appId, REPAYMENT_BILL, PERM_ASSOCIATE_REC);
        return result.hasAllOrgPerm() || !result.getHasPermOrgs().isEmpty();
    }

    /** Whether the repayment is tied to its receipts by a push-down (buildrelationway "1"). */
    public static boolean hasBOTPRelation(DynamicObject repaymentBill) {
        return repaymentBill != null && RELATION_BY_PUSH.equals(repaymentBill.getString("buildrelationway"));
    }

    /** Removes the receipt rows of the given receipt bills; true when any was removed. */
    public static boolean delRecEntry(DynamicObjectCollection recEntry, List<Long> recBillIds) {
        return recEntry.removeIf(row -> recBillIds.contains(row.getLong("recbillid")));
    }

    /**
     * Adds a receipt row for each of the returned receipt bills whose id is among those to add: its id, number,
     * date and received amount ("actrecamt"); true when any was added.
     */
    public static boolean fillRecEntry(DynamicObjectCollection recEntry, List<Object> recBills, List<Long> addIds) {
        boolean added = false;
        for (Object o : recBills) {
            DynamicObject recBill = (DynamicObject) o;
            if (!addIds.contains(recBill.getLong("id"))) {
                continue;
            }
            DynamicObject row = recEntry.addNew();
            row.set("recbillid", recBill.getLong("id"));
            row.set("recbillno", recBill.getString("billno"));
            row.set("recdate", recBill.get("bizdate"));
            row.set("actrecamt", recBill.getBigDecimal("actrecamt"));
            added = true;
        }
        return added;
    }

    /** Drops the tracking links from the repayment bill to the given receipt bills. */
    public static void removeBOTPRelation(Long repaymentBillId, Long[] recBillIds) {
        BFTrackerServiceHelper.deleteBillLinks(REPAYMENT_BILL, repaymentBillId, REC_BILL, recBillIds);
    }

    /** Links the repayment bill holding the receipt rows to each of their receipt bills. */
    public static void buildBOTPRelation(DynamicObjectCollection recEntry) {
        for (DynamicObject row : recEntry) {
            DynamicObject bill = (DynamicObject) row.getParent();
            BFTrackerServiceHelper.saveBillLink(REPAYMENT_BILL, bill.getLong("id"), REC_BILL, row.getLong("recbillid"));
        }
    }
}
