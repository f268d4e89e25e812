/*
 * Opens the record behind a list row in view mode, in a new main tab, when the user clicks the
 * traceid hyperlink column.
 */
package kd.fi.er.formplugin.invoicecloud.log;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * <p>发票日志列表插件。</p>
 * <p>
 * 提供以下功能：
 * <ul>
 *     <li>traceid：跟踪ID超链接跳转</li>
 * </ul>
 * </p>
 */
public class InvoiceLogListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The field name is matched case-insensitively. Clicks on any other hyperlink column get
        // only the base class handling.
        if ("traceid".equalsIgnoreCase(args.getFieldName())) {
            // The focused row's primary key identifies which record to open.
            Object billId = this.getFocusRowPkId();
            actionShowBill(String.valueOf(billId));
        }
    }

    /**
     * 进入单据查看界面
     */
    private void actionShowBill(String billId) {
        BillShowParameter parameter = new BillShowParameter();
        // The form id is taken from the list view itself, so the opened form is the same bill type
        // the list shows.
        parameter.setFormId(((IListView) this.getView()).getBillFormId());
        parameter.setPkId(billId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(parameter);
    }
}
