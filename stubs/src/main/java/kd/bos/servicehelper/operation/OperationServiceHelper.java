// Stand-in for the host platform: runs an entity's operation on data entities, over the store
// (save, submit and audit store them, delete removes them; other operations change nothing).
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Runs the operation on the stored bills of the ids; an id with no stored bill is an error of the result. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.current().find(entityNumber, id) == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entityNumber);
            if (obj == null) {
                missing.add(String.valueOf(id));
            } else {
                found.add(obj);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, found.toArray(new DynamicObject[0]), option);
        for (String id : missing) {
            result.getAllErrorOrValidateInfo().add(() -> "no data " + entityNumber + " " + id);
        }
        result.setSuccess(missing.isEmpty());
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            switch (operationKey) {
                case "save":
                case "submit":
                case "audit":
                    if (!"save".equals(operationKey) && obj.containsProperty("billstatus")) {
                        obj.set("billstatus", "submit".equals(operationKey) ? "B" : "C");
                    }
                    result.getSuccessPkIds().add(Store.current().save(obj));
                    break;
                case "delete":
                    Store.current().delete(entityNumber, obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                    break;
                default:
                    result.getSuccessPkIds().add(obj.getPkValue());
                    break;
            }
        }
        result.setSuccess(true);
        return result;
    }
}
