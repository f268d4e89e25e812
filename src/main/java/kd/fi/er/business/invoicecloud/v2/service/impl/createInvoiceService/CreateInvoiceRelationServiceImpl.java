package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Before trip rows are built from invoices already on the bill: marks each such invoice row as standing for a trip
 * station (invoicetripstation), so the same invoice does not build a trip row twice.
 */
public class CreateInvoiceRelationServiceImpl implements CreateInvoiceServiceI {

    private final InvoiceContext context;

    public CreateInvoiceRelationServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("invoicetripstation") == null) {
            return;
        }
        int row = 0;
        for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
            for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
                if (bo.getEntryId() != null && bo.getEntryId().equals(invoice.getPkValue())) {
                    model.setValue("invoicetripstation", "1", row);
                }
            }
            row++;
        }
    }
}
