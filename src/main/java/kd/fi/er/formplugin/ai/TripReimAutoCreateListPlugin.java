/*
 * Adds a "tblnewpool" toolbar item that opens "er_tripreim_autocreate" as a modal with custom
 * parameter "srcbilltype" set to "er_billingpool". That is the key ErAIAutoReimburseSettingPlugin
 * reads from its show parameter to fix its source type to billing pool and lock it.
 */
package kd.fi.er.formplugin.ai;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class TripReimAutoCreateListPlugin extends AbstractListPlugin {

    private static final String BTN_TBLNEWPOOL = "tblnewpool";
    private static final String PARAM_SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLTYPE_BILLINGPOOL = "er_billingpool";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BTN_TBLNEWPOOL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first, so other toolbar items keep their default behavior; only
        // "tblnewpool" is handled here.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_TBLNEWPOOL.equals(itemKey)) {
            this.openBillWithSrcBillType();
        }
    }

    /**
     * 打开单据并传递 srcbilltype 参数
     */
    private void openBillWithSrcBillType() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("er_tripreim_autocreate");
        showParameter.setCustomParam(PARAM_SRCBILLTYPE, SRCBILLTYPE_BILLINGPOOL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
