// Stand-in for the host platform: how a convert was started (pushed from the source or drawn from the target).
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
