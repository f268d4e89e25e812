/*
 * Puts each imported invoice in a group of its own, in import order, and hands the groups to the
 * context as its merged invoices.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Merges no invoices: each invoice makes its own expense row (keyed by its serial number and number).
 */
public class NoMergeInvoiceServiceImpl implements MergeInvoiceService {

    private final InvoiceContext context;
    private final String entityName;
    private final IDataModel model;

    public NoMergeInvoiceServiceImpl(InvoiceContext context, String entityName, IDataModel model) {
        this.context = context;
        this.entityName = entityName;
        this.model = model;
    }

    @Override
    public void process() {
        Map<String, List<InvoiceEntryBO>> groups = new LinkedHashMap<>();
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            // Adding the current group count makes every key distinct, so invoices with the same
            // serial number, code and number still get separate groups: two invoices with serial
            // "A" and no code or number get the keys "A_null_null_0" and "A_null_null_1".
            String key = bo.getSerialNo() + "_" + bo.getInvoiceCode() + "_" + bo.getInvoiceNo() + "_" + groups.size();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bo);
        }
        context.setMergedInvoices(groups);
    }
}
