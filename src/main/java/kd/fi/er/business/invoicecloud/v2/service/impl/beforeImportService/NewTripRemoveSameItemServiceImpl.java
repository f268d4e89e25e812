package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Before invoices build trip rows on a card-grid trip reimbursement: an invoice whose row on the bill already
 * stands for a trip station (invoicetripstation filled) has made its trip row, so it is left out.
 */
public class NewTripRemoveSameItemServiceImpl implements BeforeImportInvoiceService {

    private final InvoiceContext context;

    public NewTripRemoveSameItemServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        List<InvoiceVO> kept = new ArrayList<>();
        for (InvoiceVO vo : context.getInvoiceVOs()) {
            Map<String, Object> row = context.getExistingInvoiceEntrySnapshot().get(vo.getSerialNo());
            Object station = row == null ? null : row.get("invoicetripstation");
            if (station != null && !station.toString().isEmpty()) {
                continue;
            }
            kept.add(vo);
        }
        context.setInvoiceVOs(kept);
    }
}
