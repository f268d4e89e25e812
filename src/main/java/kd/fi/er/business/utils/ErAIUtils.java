package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks and look-ups used when the assistant or a person sends bills on to reimbursement.
 */
public class ErAIUtils {

    private static final String AUDITED = "C";

    /**
     * Whether the given bills (id -> number) may be pushed to a reimbursement bill: each must be stored and
     * audited. Returns the message naming the bills that may not, or null when all may.
     */
    public static String checkToDoReimLogic(String sourceEntity, String targetEntity, Map<Long, String> billIdNoMap) {
        List<String> refused = new ArrayList<>();
        for (Map.Entry<Long, String> bill : billIdNoMap.entrySet()) {
            DynamicObject row = bill.getKey() == null ? null : QueryServiceHelper.queryOne(sourceEntity, "billstatus",
                    new QFilter("id", "=", bill.getKey()).toArray());
            if (row == null || !AUDITED.equals(row.getString("billstatus"))) {
                refused.add(bill.getValue() == null ? "" : bill.getValue());
            }
        }
        if (refused.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("单据%s未审核，不能下推生成报销单。", "ErAIUtils_0", "fi-er-business"),
                String.join(",", refused));
    }

    /** The feature group of the intelligent reimbursement licence. */
    private static final String AI_LICENSE_GROUP = "ESC_AIEXP";

    /**
     * Whether the intelligent reimbursement (assistant) licence is held: the licence service's answer for its
     * feature group.
     */
    public static kd.bos.license.api.LicenseCheckResult hasErAILicense() {
        return kd.bos.servicehelper.license.LicenseServiceHelper.checkPerformGroup(AI_LICENSE_GROUP);
    }

    /**
     * A new bill of the entity, opened as a page of the session without a screen (its plugins, its new data), for
     * importing invoices into it when no page of the bill is open.
     */
    public static kd.bos.form.IFormView getAddView(String entityId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        return kd.bos.mvc.SessionManager.getCurrent().createView(parameter);
    }
}
