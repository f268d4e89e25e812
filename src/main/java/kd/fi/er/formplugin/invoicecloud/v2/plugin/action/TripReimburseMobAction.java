/*
 * Mobile variant of the trip reimbursement action that also refreshes the invoice summary label
 * and the expense total after an adjustment entry is deleted.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.form.IFormView;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * @Description 前端视图不同而进行的差异化处理
 */
public class TripReimburseMobAction extends TripReimburseAction {

  public TripReimburseMobAction(IFormView formView, String pluginName) {
    super(formView, pluginName);
  }

  @Override
  void afterDeleteAdjustEntry(IFormView view) {
    // The base adjustment runs first, so the label and the total are computed from the rows that
    // remain.
    super.afterDeleteAdjustEntry(view);
    // 更新单据 发票汇总 的显示
    InvoicePluginUtils.updateInvoiceLabel(view);
    // 设置 费用总额
    CommonViewControlUtil.setExpenseAmount(view.getModel(), view);
  }
}
