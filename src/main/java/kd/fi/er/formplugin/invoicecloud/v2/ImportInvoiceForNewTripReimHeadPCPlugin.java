/*
 * PC trip reimbursement header plugin that passes every toolbar click to its parent except the
 * select-invoice item.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.form.control.events.ItemClickEvent;

public class ImportInvoiceForNewTripReimHeadPCPlugin extends AbstractImportInvoiceForReimPCPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // 屏蔽发票选择项
        if ("selectinvoice".equals(itemKey)){
            return ;
        }
        super.itemClick(evt);
    }
}
