package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Writes the invoice rows of an import that brings the bill's own invoices again (the AI trip building): an invoice
 * already on the bill keeps its row, whose id it takes for its relations to the item rows; the others get new rows
 * as every import writes them.
 */
public class CreateInvoiceExpenseMapServiceImpl implements CreateInvoiceServiceI {

    private final InvoiceContext context;

    public CreateInvoiceExpenseMapServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("invoiceentry") == null) {
            return;
        }
        List<InvoiceEntryBO> all = context.getInvoiceEntryBOs();
        List<InvoiceEntryBO> newOnes = new ArrayList<>();
        for (InvoiceEntryBO bo : all) {
            DynamicObject existing = null;
            for (DynamicObject row : model.getEntryEntity("invoiceentry")) {
                if (bo.getSerialNo() != null && bo.getSerialNo().equals(row.getString("serialno"))) {
                    existing = row;
                    break;
                }
            }
            if (existing == null) {
                newOnes.add(bo);
            } else {
                bo.setEntryId(ErCommonUtils.getPk(existing));
            }
        }
        context.setInvoiceEntryBOs(newOnes);
        try {
            new CreateInvoiceEntryServiceImpl(context, model).process();
        } finally {
            context.setInvoiceEntryBOs(all);
        }
    }
}
