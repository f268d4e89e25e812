/*
 * Drops each invoice whose serial number is already on the page or appears earlier in the import.
 * It puts the kept invoices back into the context and tells the person which ones were dropped.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Takes out the invoices already on the bill's page (by serial number) and the repeats within the import, and tells
 * the person which invoices were left out.
 */
public class RemoveDuplicateInvoiceServiceImpl implements RemoveInvoiceService {

    private final InvoiceContext context;
    private final IDataModel model;

    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext context, IDataModel model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public void process() {
        Set<String> seen = new HashSet<>(context.getCurrentPageInvoiceSerialNos());
        List<InvoiceVO> kept = new ArrayList<>();
        List<String> repeated = new ArrayList<>();
        for (InvoiceVO vo : context.getInvoiceVOs()) {
            // The set starts with the page's serial numbers, so add returns false for those and
            // for repeats within the import: with "S1" on the page and S1, S2, S2 imported, only
            // the first S2 stays. An invoice without a serial number always stays.
            if (vo.getSerialNo() != null && !seen.add(vo.getSerialNo())) {
                // A dropped invoice is named by its number, or by its serial number when it has
                // none.
                repeated.add(vo.getInvoiceNo() == null ? vo.getSerialNo() : vo.getInvoiceNo());
                continue;
            }
            kept.add(vo);
        }
        context.setInvoiceVOs(kept);
        // The context's list is replaced either way. The tip appears only when there is a repeat
        // and a view.
        if (!repeated.isEmpty() && context.getView() != null) {
            context.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "以下发票已存在，不再重复导入：%s", "RemoveDuplicateInvoiceServiceImpl_0", "fi-er-business"),
                    String.join(",", repeated)));
        }
    }
}
