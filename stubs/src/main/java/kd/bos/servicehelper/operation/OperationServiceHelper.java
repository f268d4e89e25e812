// Stand-in for the host platform: runs an entity's operation on data entities, over the store
// (save, submit and audit store them, delete removes them; other operations change nothing).
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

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
