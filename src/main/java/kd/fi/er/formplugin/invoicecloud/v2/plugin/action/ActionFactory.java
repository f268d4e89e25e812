/*
 * Picks the CommonAction subclass that handles invoice events for a view, from its entity id and
 * whether it is a mobile view. The checks run in a fixed order: trip reimbursement types first,
 * then daily or public reimbursement, then checking payment, with DefaultInvoiceAction for every
 * other entity. Mobile trip views are split again by form id.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class ActionFactory {
    private static final Log log = LogFactory.getLog(ActionFactory.class);

    public static CommonAction getCommonAction(IFormView view, String pluginName) {
        boolean isMob = view instanceof IMobileView;
        String entityId = view.getEntityId();
        log.info("entityId:" + entityId + ",isMob:" + isMob);
        //出差申请或报销
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            if (isMob) {
                //根据式图获取业务标识
                String formId = ((MobileBillView) view).getFormId();
                return getTripReimburseMobAction(view, pluginName, formId);
            } else {
                return new TripReimburseAction(view, pluginName);
            }
        }
        //日常费用或其他费用申请或报销，使用日常费用的处理方式
        if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
            return isMob ? new DailyReimburseMobAction(view, pluginName) : new DailyReimburseAction(view, pluginName);
        }
        //支票付款单
        if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
            return new CheckingPayAction(view, pluginName);
        }
        return new DefaultInvoiceAction(view, pluginName);
    }

    private static CommonAction getTripReimburseMobAction(IFormView view, String pluginName, String formId) {
        // The mobile trip detail-entry form gets its own action; every other mobile trip form gets
        // TripReimburseMobAction.
        if ("er_intertrip_detailentry".equals(formId)) {
            return new TripReimburseCardGridDetailEntryMobAction(view, pluginName);
        }
        return new TripReimburseMobAction(view, pluginName);
    }
}
