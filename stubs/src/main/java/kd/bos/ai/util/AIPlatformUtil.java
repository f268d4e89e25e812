// Stand-in for the host platform: the AI platform's helpers; the assistant robot opens as a page of the view.
package kd.bos.ai.util;

import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;

public class AIPlatformUtil {
    /** Opens the assistant robot's page. */
    public static void invokeAIRobot(IFormView view) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ai_robot");
        view.showForm(parameter);
    }
}
