/*
 * Holds shared code for booking notice forms. It listens to the "tbmain" toolbar and handles the
 * return from a feedback dialog whose action id the subclass supplies through getFeedbackFormId. A
 * non-empty "feedback" text is written to this bill and to the er_allorderbill record with the
 * same "ordernum", in a new transaction.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 订票通知单公共代码
 */
public abstract class AbstractOrderNoticePlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final Log logger = LogFactory.getLog(AbstractOrderNoticePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // getFeedbackFormId must return non-null, because equals is called on its result;
        // callbacks with other action ids are ignored.
        if (getFeedbackFormId().equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The dialog may close without returning data, for example when it is cancelled; then
            // nothing changes.
            if (map == null) {
                return;
            }
            String msg = (String) map.get("feedback");
            if (StringUtils.isNotEmpty(msg)) {
                // The value is set on the model before saving, so the saved data entity carries
                // the new feedback.
                this.getModel().setValue("feedback", msg);
                // requiresNew keeps both saves in their own transaction, committed or rolled back
                // together apart from any outer one. A failure is logged and shown to the user, and
                // the form model keeps the new value.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        DynamicObject object = this.getModel().getDataEntity();
                        SaveServiceHelper.save(new DynamicObject[] {object});
                        // Only the "feedback" field is loaded, and only that field is changed and
                        // saved back.
                        DynamicObject allOrder =
                            BusinessDataServiceHelper.loadSingleFromCache("er_allorderbill", "feedback",
                                new QFilter[] {new QFilter("ordernum", "=", object.getString("ordernum"))});
                        allOrder.set("feedback", msg);
                        SaveServiceHelper.save(new DynamicObject[] {allOrder});
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        logger.error("反馈保存错误:", ex);
                        this.getView().showErrorNotification(ResManager.loadKDString("反馈保存失败。", "AbstractOrderNoticePlugin_0", "fi-er-formplugin"));
                    }
                }
            }
        }
    }

    abstract String getFeedbackFormId();
}
