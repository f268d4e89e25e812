// Stand-in for the host platform: deletes rows of the run's store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.current().load(entity, filters)) {
            count += Store.current().delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
