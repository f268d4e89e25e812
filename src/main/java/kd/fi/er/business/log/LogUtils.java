package kd.fi.er.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The bill data log (er_datalog): a trace of a bill around its key operations.
 */
public class LogUtils {

    /**
     * Writes one record: the bill (entity, form, id, number), the operation, the stage it was taken at, by whom
     * and when.
     */
    public static void insertDataLog(DynamicObject bill, String entityId, String opKey, String stage, String formId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_datalog");
        log.set("entityid", entityId);
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("stage", stage);
        if (bill != null) {
            log.set("billid", bill.getPkValue());
            log.set("billno", bill.containsProperty("billno") ? bill.getString("billno") : null);
        }
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
