// Stand-in for the host platform: the base of write-back plugins; its events do nothing until overridden.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {
    private MainEntityType targetSubMainType;

    public void setContext(MainEntityType targetSubMainType) {
        this.targetSubMainType = targetSubMainType;
    }

    public MainEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
