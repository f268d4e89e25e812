// Stand-in for the host platform: the platform's services; the operation log writes its entries to the store
// (entity bos_log_operation).
package kd.bos.service;

import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        // Only ILogService is served here, as a lambda that saves one bos_log_operation row per
        // entry; any other type throws IllegalArgumentException.
        if (type == ILogService.class) {
            return (T) (ILogService) ServiceFactory::log;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    private static void log(List<OpLogAppInfo> logs) {
        for (OpLogAppInfo info : logs) {
            DynamicObject row = new DynamicObject(Meta.type("bos_log_operation"));
            row.set("bizapp", info.getBizAppID());
            row.set("bizobj", info.getBizObjID());
            row.set("billno", info.getBillNo());
            row.set("opname", info.getOpName());
            row.set("opdescription", info.getOpDescription());
            row.set("org", info.getOrgID());
            row.set("user", info.getUserID());
            Store.current().save(row);
        }
    }
}
