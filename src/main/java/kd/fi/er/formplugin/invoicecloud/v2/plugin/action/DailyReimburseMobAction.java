/*
 * Mobile daily reimbursement keeps DailyReimburseAction's handling. After an adjust entry is
 * deleted, it also refreshes the invoice label and recomputes the expense amount on the mobile
 * view.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

public class DailyReimburseMobAction extends DailyReimburseAction {

    public DailyReimburseMobAction(IFormView formView, String pluginName) {
        super(formView, pluginName);
    }

    @Override
    void afterDeleteAdjustEntry(IFormView view) {
        // The parent adjustment runs first, so the label and amount reflect the adjusted entries.
        super.afterDeleteAdjustEntry(view);
        InvoicePluginUtils.updateInvoiceLabel(view);
        IDataModel model = view.getModel();
        //设置消费金额
        CommonViewControlUtil.setExpenseAmount(model, view);
    }
}
