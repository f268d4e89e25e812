package kd.fi.er.business.pub;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The profit center of a bill (head_profitcenter).
 */
public class ProfitcenterUtils {

    /**
     * Shows the profit center only when the bill's cost company (else its company) uses profit centers (app
     * parameter "isenableprofitcenter"); where shown, it may be edited only when editable is true.
     */
    public static void showProfitcenter(IFormView view, IDataModel model, boolean editable) {
        Object company = model.getProperty("costcompany") != null ? model.getValue("costcompany") : null;
        if (company == null && model.getProperty("company") != null) {
            company = model.getValue("company");
        }
        Object enabled = company == null ? null
                : SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", ErCommonUtils.getPk(company)), "isenableprofitcenter");
        boolean show = enabled != null && ("true".equalsIgnoreCase(enabled.toString()) || "1".equals(enabled.toString()));
        view.setVisible(show, "head_profitcenter");
        if (show) {
            view.setEnable(editable, "head_profitcenter");
        }
    }
}
