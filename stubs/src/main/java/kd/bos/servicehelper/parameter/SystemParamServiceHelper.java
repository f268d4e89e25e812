// Stand-in for the host platform: system and bill parameters, from the run's "sysparams" input.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static Map<String, Object> params() {
        return PARAMS;
    }

    /** A system-wide parameter. */
    public static Object getSystemParameter(String key) {
        return PARAMS.get(key);
    }

    /** A bill's parameter: "<formId>.<key>" in the input. */
    public static Object getBillParameter(String formId, String key) {
        return PARAMS.get(formId + "." + key);
    }

    /** An app's parameter for an organization: "<app>.<org>.<key>" in the input, else "<app>.<key>". */
    public static Object loadAppParameterFromCache(kd.bos.entity.param.AppParam param, String key) {
        String app = param.getAppId();
        Object value = PARAMS.get(app + "." + param.getOrgId() + "." + key);
        return value != null ? value : PARAMS.get(app + "." + key);
    }
}
