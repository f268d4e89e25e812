// Stand-in for the host platform: a saved target row's amounts were written back to its source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AfterCommitAmountEventArgs {
    private final DynamicObjectType targetEntity;
    private final DynamicObject targetActiveRow;
    private final DynamicObject srcActiveRow;

    public AfterCommitAmountEventArgs(DynamicObjectType targetEntity, DynamicObject targetActiveRow,
                                      DynamicObject srcActiveRow) {
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
        this.srcActiveRow = srcActiveRow;
    }

    public DynamicObjectType getTargetEntity() {
        return targetEntity;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }
}
