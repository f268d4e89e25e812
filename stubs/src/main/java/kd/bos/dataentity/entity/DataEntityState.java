// Stand-in for the host platform: the state of a data entity (whether a convert rule filled it).
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private boolean pushChanged;

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    private final java.util.BitSet bizChanged = new java.util.BitSet();

    /** Marks (or clears) the property at that position as changed by the business. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal >= 0) {
            bizChanged.set(ordinal, changed);
        }
    }
}
