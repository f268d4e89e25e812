package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.form.IFormView;

/**
 * The report of a draw that failed: what each conversion said.
 */
public class ErEnhancedConvertReportUtil {

    /** Tells the person that the rows of the failed draw were not taken, with the messages of the failed conversions. */
    public static void showEnhancedConvertReport(List<ConvertOperationResult> results, DrawArgs failArgs, IFormView view) {
        List<String> messages = new ArrayList<>();
        for (ConvertOperationResult result : results) {
            if (!result.isSuccess() && result.getMessage() != null) {
                messages.add(result.getMessage());
            }
        }
        view.showTipNotification(String.format(ResManager.loadKDString("%1$s的数据未能带入：%2$s", "ErEnhancedConvertReportUtil_0",
                "fi-er-business"), failArgs.getSourceEntityNumber(), String.join("；", messages)));
    }
}
