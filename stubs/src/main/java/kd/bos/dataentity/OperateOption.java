// Stand-in for the host platform: named option variables passed to an operation or a convert.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /** Whether the variable is set; its value goes to the holder. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!containsVariable(name)) {
            return false;
        }
        value.setValue(getVariableValue(name));
        return true;
    }
}
