package kd.fi.er.business.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.log.api.OpLogAppInfo;

/**
 * Builds the expense app's operation log entries.
 */
public class OperationLogUtil {

    /**
     * One operation log entry for a bill: its number, the operation's name and description, the organization
     * and the current user, under the view's app ("er" when none) and entity.
     */
    public static OpLogAppInfo recordLogInfo(String billNo, MultiLangEnumBridge msg, long orgId, String opKey,
                                             MultiLangEnumBridge opName, IFormView view) {
        OpLogAppInfo info = new OpLogAppInfo();
        String appId = view.getFormShowParameter().getAppId();
        info.setBizAppID(appId == null ? "er" : appId);
        info.setBizObjID(view.getEntityId());
        info.setBillNo(billNo);
        info.setOpName(opName == null ? opKey : opName.loadKDString());
        info.setOpDescription(msg.loadKDString());
        info.setOrgID(orgId);
        info.setUserID(RequestContext.get().getCurrUserId());
        return info;
    }

    /** Writes one operation log entry for a bill (see recordLogInfo) to the operation log. */
    public static void saveLogInfo(String billNo, MultiLangEnumBridge msg, long orgId, String opKey,
                                   MultiLangEnumBridge opName, IFormView view) {
        kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class)
                .addBatchLog(java.util.Collections.singletonList(recordLogInfo(billNo, msg, orgId, opKey, opName, view)));
    }
}
