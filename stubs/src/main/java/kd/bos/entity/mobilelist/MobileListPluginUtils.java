// Stand-in for the host platform: helpers of mobile picker lists.
package kd.bos.entity.mobilelist;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MobileListPluginUtils {
    /** The filter an opener passes in a custom parameter (a QFilter, or its serialized text); null when none. */
    public static QFilter analysisCustomParam(Object customParam) {
        if (customParam instanceof QFilter) {
            return (QFilter) customParam;
        }
        return customParam == null ? null : QFilter.fromSerializedString(customParam.toString());
    }

    /**
     * How an entity's list shows organization names: the bill parameter "orgnamedisplay" of the entity
     * ("name", "simplename", "fullname" or "subfullname"), else "name".
     */
    public static String getOrgNameDisplayPro(IFormView view, String entityNumber) {
        Object display = SystemParamServiceHelper.getBillParameter(entityNumber, "orgnamedisplay");
        return display == null || display.toString().isEmpty() ? "name" : display.toString();
    }
}
