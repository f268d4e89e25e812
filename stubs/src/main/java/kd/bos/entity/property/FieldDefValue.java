// Stand-in for the host platform: a field's default value setting (the parameter of its default function).
package kd.bos.entity.property;

public class FieldDefValue {
    private final String funcParameter;

    public FieldDefValue(String funcParameter) {
        this.funcParameter = funcParameter;
    }

    public String getFuncParameter() {
        return funcParameter;
    }
}
