package kd.fi.er.business.utils;

import kd.bos.form.IFormView;

/**
 * Bills the AI assistant fills in for a person.
 */
public class ErGenerateBillByAiUtil {

    /** Whether the bill was opened by the AI reimbursement (custom parameter "fromAiReimburse" = "true"). */
    public static boolean fromAiReimburse(IFormView view) {
        return "true".equals(String.valueOf(view.getFormShowParameter().getCustomParam("fromAiReimburse")));
    }
}
