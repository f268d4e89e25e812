// Stand-in for the host platform: calls to other apps' services, answered from the run's "services" input.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, Object> ANSWERS = new HashMap<>();

    /** The run's answers, keyed "cloud.app.service.method". */
    public static Map<String, Object> answers() {
        return ANSWERS;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName + "." + methodName;
        // an answer for one first argument, "cloud.app.service.method(arg)", comes before the general one
        if (params != null && params.length > 0 && ANSWERS.containsKey(key + "(" + params[0] + ")")) {
            return ANSWERS.get(key + "(" + params[0] + ")");
        }
        return ANSWERS.get(key);
    }
}
