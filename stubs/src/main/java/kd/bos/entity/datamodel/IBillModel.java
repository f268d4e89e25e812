// Stand-in for the host platform: the data behind a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** Whether the bill is being made by an import (a bill form opened by a person never is). */
    boolean isFromImport();

    /** Takes a bill made by a convert (a draw) as the bill's data. */
    void push(kd.bos.dataentity.entity.DynamicObject dataEntity);
}
