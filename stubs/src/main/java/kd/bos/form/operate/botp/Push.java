// Stand-in for the host platform: shows what a push made: the report, the one target bill, or the list of them.
package kd.bos.form.operate.botp;

import host.Values;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class Push extends kd.bos.form.operate.FormOperate {
    /** A push-down operation of a form (registered "operations": {key: "push"}). */
    public Push(String operateKey) {
        super(operateKey);
    }

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        FormShowParameter report = new FormShowParameter();
        report.setFormId("botp_report");
        report.setCustomParam("source", args.getSourceEntityNumber());
        report.setCustomParam("message", result.getMessage() == null ? "no target made" : result.getMessage());
        view.showForm(report);
    }

    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(args.getTargetEntityNumber());
        bill.setPageId(result.getCachePageIds().get(0));
        bill.setCustomParam("pushed", show(result.getTargets().get(0)));
        view.showForm(bill);
    }

    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        FormShowParameter list = new FormShowParameter();
        list.setFormId("botp_multitargetbills");
        list.setCustomParam("target", args.getTargetEntityNumber());
        StringBuilder made = new StringBuilder();
        for (DynamicObject t : result.getTargets()) {
            made.append(made.length() == 0 ? "" : "; ").append(show(t));
        }
        list.setCustomParam("pushed", made.toString());
        view.showForm(list);
    }

    private static String show(DynamicObject target) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Object> e : target.values().entrySet()) {
            Object v = e.getValue();
            if (v == null || "".equals(v) || v instanceof java.util.Collection || Boolean.FALSE.equals(v)
                    || (v instanceof Number && Values.toDecimal(v).signum() == 0)) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(Values.show(v));
        }
        return sb.toString();
    }
}
