package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Writes one row of the bill's invoice entry (invoiceentry) per invoice: its serial number, number, code, type,
 * date, amounts, currency and billing-pool bill, each where the bill has that field, and its count (one invoice); each
 * row gets its id, which the invoice keeps.
 */
public class CreateInvoiceEntryServiceImpl implements CreateInvoiceServiceI {

    private final InvoiceContext context;
    private final IDataModel model;

    public CreateInvoiceEntryServiceImpl(InvoiceContext context, IDataModel model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public void process() {
        if (model.getProperty("invoiceentry") == null) {
            return;
        }
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            int row = model.createNewEntryRow("invoiceentry");
            DynamicObject entry = model.getEntryRowEntity("invoiceentry", row);
            if (entry.getPkValue() == null || Long.valueOf(0L).equals(entry.getPkValue())) {
                entry.set("id", ORM.create().genLongId((DynamicObjectType) entry.getDynamicObjectType()));
            }
            bo.setEntryId((Long) entry.getPkValue());
            set("serialno", bo.getSerialNo(), row);
            set("invoiceno", bo.getInvoiceNo(), row);
            set("invoicecode", bo.getInvoiceCode(), row);
            set("invoicetype", invoiceType(bo.getInvoiceType()), row);
            set("invoicedate", bo.getInvoiceDate(), row);
            set("totalamount", bo.getTotalAmount(), row);
            set("taxamount_invoice", bo.getTaxAmount(), row);
            set("offsetamount", bo.getOffsetAmount(), row);
            set("invoicecurrency", bo.getInvoiceCurrencyId(), row);
            set("billingpoolid", bo.getBillingPoolId(), row);
            set("count", 1, row);
        }
    }

    /** The invoice type as the bill's field takes it: the type's id for a basedata field, else its number. */
    private Object invoiceType(String number) {
        if (number == null || !(model.getProperty("invoicetype") instanceof BasedataProp)) {
            return number;
        }
        InvoiceTypeGroup group = context.getDbCache().getInvoiceTypeGroup();
        InvoiceTypeModel type = group == null ? null : group.getByNumber(number);
        return type == null ? null : type.getId();
    }

    private void set(String field, Object value, int row) {
        if (value != null && model.getProperty(field) != null) {
            model.setValue(field, value, row);
        }
    }
}
