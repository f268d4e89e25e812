// Stand-in for the host platform: the workflow service; a relation graph is drawn on the page that asked for it.
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.api.model.BillCard;

public class WorkflowServiceHelper {
    public static void showBillRelationGraph(String pageId, List<BillCard> billCards, String entityNumber, String businessKey) {
        IFormView view = FormView.openPage(pageId);
        if (view instanceof FormView) {
            ((FormView) view).record("bill relation graph of " + entityNumber + " #" + businessKey + ": " + billCards);
        }
    }

    /**
     * Where each bill's workflow stands: the store's "wf_bizprocessstatus" rows of the bills ("billid",
     * "participantname", "currentnodename", "processstatus", "processstatusname"), by bill id; bills without
     * a running workflow are left out.
     */
    public static java.util.Map<String, List<kd.bos.workflow.api.BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        java.util.Map<String, List<kd.bos.workflow.api.BizProcessStatus>> result = new java.util.LinkedHashMap<>();
        java.util.List<String> keys = java.util.Arrays.asList(businessKeys);
        for (java.util.Map<String, Object> row : host.Store.current().rows("wf_bizprocessstatus")) {
            String billId = String.valueOf(row.get("billid"));
            if (!keys.contains(billId)) {
                continue;
            }
            kd.bos.workflow.api.BizProcessStatus status = new kd.bos.workflow.api.BizProcessStatus();
            status.setParticipantName((String) row.get("participantname"));
            status.setCurrentNodeName((String) row.get("currentnodename"));
            status.setProcessStatus(row.get("processstatus") == null ? null : row.get("processstatus").toString());
            status.setProcessStatusName((String) row.get("processstatusname"));
            result.computeIfAbsent(billId, k -> new java.util.ArrayList<>()).add(status);
        }
        return result;
    }
}
