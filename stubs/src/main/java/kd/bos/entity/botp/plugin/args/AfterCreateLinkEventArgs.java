// Stand-in for the host platform: a convert has linked its target bills and rows to their sources.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateLinkEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
