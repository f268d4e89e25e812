package kd.fi.er.formplugin.billingpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * Rules shared by the billing-pool plugins.
 */
public interface IBillingPoolPlugin {

    /**
     * Whether a pool bill may be un-audited: it must exist and be audited (E); one being reimbursed (J) or in
     * any other state is refused with a tip and the click cancelled.
     */
    default void unAudit(DynamicObject bill, IFormView view, BeforeItemClickEvent evt) {
        if (bill == null) {
            view.showTipNotification(ResManager.loadKDString("账单不存在。", "IBillingPoolPlugin_0", "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if ("J".equals(bill.getString("billstatus"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("账单[%s]报销中，不能反审核。", "IBillingPoolPlugin_1",
                    "fi-er-formplugin", new Object[0]), bill.getString("billno")));
            evt.setCancel(true);
            return;
        }
        if (!"E".equals(bill.getString("billstatus"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("账单[%s]未审核通过，不能反审核。", "IBillingPoolPlugin_2",
                    "fi-er-formplugin", new Object[0]), bill.getString("billno")));
            evt.setCancel(true);
        }
    }
}
