package kd.fi.er.formplugin.daily.web.workflow;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Carries the workflow context of a bill page (opened from a workflow task) over to the pages it opens.
 */
public class ErMobWorkFlowOtherViewEditUtils {

    /** Copies the page's workflow parameters (custom parameters named "wf...") into the parameters given. */
    public static void setWorkFlowParams(Map<String, Object> customParam, IFormView view) {
        for (Map.Entry<String, Object> e : view.getFormShowParameter().getCustomParams().entrySet()) {
            if (e.getKey().startsWith("wf")) {
                customParam.put(e.getKey(), e.getValue());
            }
        }
    }
}
