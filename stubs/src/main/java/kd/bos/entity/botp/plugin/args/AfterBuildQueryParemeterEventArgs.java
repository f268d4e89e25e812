// Stand-in for the host platform: the source fields a convert will read; plugins may add more.
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
