package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Groups the invoices into the expense rows they make: when invoices are mapped onto expense items, the invoices of
 * one invoice type make one row; otherwise each invoice makes its own row.
 */
public class MergeInvoiceServiceImpl implements MergeInvoiceService {

    private final InvoiceContext context;
    private final String entityName;
    private final IDataModel model;

    public MergeInvoiceServiceImpl(InvoiceContext context, String entityName, IDataModel model) {
        this.context = context;
        this.entityName = entityName;
        this.model = model;
    }

    @Override
    public void process() {
        Map<String, List<InvoiceEntryBO>> groups = new LinkedHashMap<>();
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            String key = context.isMapExpenseItem() ? String.valueOf(bo.getInvoiceType()) : bo.getSerialNo();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bo);
        }
        context.setMergedInvoices(groups);
    }
}
