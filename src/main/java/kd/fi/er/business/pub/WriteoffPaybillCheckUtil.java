package kd.fi.er.business.pub;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks before a public reimbursement that is pushed to a finance payable writes off loan bills: the payable takes
 * the loan's pay bills as its prepayments.
 */
public class WriteoffPaybillCheckUtil {

    /**
     * In core-information mode a payable carries one written-off loan: the loans already written off on the
     * reimbursement (its writeoffmoney rows' loanbillnov1) and the newly chosen ones must be one bill. The message
     * naming them, or null when they are.
     */
    public static String validateSingleBillNoConflict(DynamicObjectCollection existingEntries, Set<String> newBillNos) {
        Set<String> billNos = new HashSet<>(newBillNos);
        if (existingEntries != null) {
            for (DynamicObject row : existingEntries) {
                if (StringUtils.isNotBlank(row.getString("loanbillnov1"))) {
                    billNos.add(row.getString("loanbillnov1"));
                }
            }
        }
        if (billNos.size() <= 1) {
            return null;
        }
        return String.format(ResManager.loadKDString("下推财务应付单时一张报销单只能冲销一张借款单，当前涉及%s。",
                "WriteoffPaybillCheckUtil_0", "fi-er-business"), String.join(",", new java.util.TreeSet<>(billNos)));
    }

    /**
     * A loan bill may be written off when every pay bill (cas_paybill) issued from it is paid (status "D"): the
     * payable takes its part payments as they were paid. In core-information mode it must moreover have been paid
     * by one pay bill at most. The message, or null when the loan passes.
     */
    public static String validateSingleBill(String entity, Long billId, String billNo, boolean coreInfoMode) {
        Map<String, java.util.HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId});
        Set<Long> payBillIds = targets.get("cas_paybill");
        if (payBillIds == null || payBillIds.isEmpty()) {
            return null;
        }
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id, billno, billstatus",
                new QFilter("id", "in", payBillIds).toArray());
        for (DynamicObject payBill : payBills) {
            if (!"D".equals(payBill.getString("billstatus"))) {
                return String.format(ResManager.loadKDString("借款单%1$s的付款单%2$s尚未付款，不能核销。",
                        "WriteoffPaybillCheckUtil_1", "fi-er-business"), billNo, payBill.getString("billno"));
            }
        }
        if (coreInfoMode && payBills.size() > 1) {
            return String.format(ResManager.loadKDString("借款单%s由多张付款单付款，下推财务应付单时不能核销。",
                    "WriteoffPaybillCheckUtil_2", "fi-er-business"), billNo);
        }
        return null;
    }
}
