package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Takes the invoices of a public reimbursement that an upstream bill (a purchase invoice receipt) brought along onto
 * its invoice rows, making no expense rows: an invoice fills the invoice row of its serial number (a new row when the
 * bill has none), with its whole amount as the reimbursable amount, in the given invoice currency.
 */
public class ImportInvoiceForPubWithoutItemService implements IInvoiceService {

    private final InvoiceContext context;
    private final IFormView view;
    private final IDataModel model;
    private final Long invoiceCurrencyId;

    public ImportInvoiceForPubWithoutItemService(InvoiceContext context, IFormView view, IDataModel model, Long invoiceCurrencyId) {
        this.context = context;
        this.view = view;
        this.model = model;
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    @Override
    public void process() {
        new PreHandleInvoiceServiceImpl(context).process();
        new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context).process();
        new PubReimburseBeforeImportInvoiceServiceImpl(context).process();
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            int row = rowOf(bo.getSerialNo());
            if (row < 0) {
                row = model.createNewEntryRow("invoiceentry");
                invoiceSet(model.getEntryRowEntity("invoiceentry", row), "serialno", bo.getSerialNo());
            }
            DynamicObject invoice = model.getEntryRowEntity("invoiceentry", row);
            if (invoice.getPkValue() == null || Long.valueOf(0L).equals(invoice.getPkValue())) {
                invoice.set("id", ORM.create().genLongId((DynamicObjectType) invoice.getDynamicObjectType()));
            }
            invoiceSet(invoice, "invoiceno", bo.getInvoiceNo());
            invoiceSet(invoice, "invoicecode", bo.getInvoiceCode());
            invoiceSet(invoice, "invoicetype", invoiceType(invoice, bo.getInvoiceType()));
            invoiceSet(invoice, "invoicedate", bo.getInvoiceDate());
            invoiceSet(invoice, "totalamount", bo.getTotalAmount());
            invoiceSet(invoice, "taxamount_invoice", bo.getTaxAmount());
            invoiceSet(invoice, "offsetamount", bo.getOffsetAmount());
            invoiceSet(invoice, "invoicecurrency", invoiceCurrencyId == null
                    || !(invoice.getDynamicObjectType().getProperty("invoicecurrency") instanceof BasedataProp)
                    ? invoiceCurrencyId : BusinessDataServiceHelper.loadSingle(invoiceCurrencyId, "bd_currency"));
            bo.setEntryId((Long) invoice.getPkValue());
        }
        view.updateView("invoiceentry");
    }

    private int rowOf(String serialNo) {
        DynamicObjectCollection rows = model.getEntryEntity("invoiceentry");
        for (int row = 0; row < rows.size(); row++) {
            DynamicObject invoice = rows.get(row);
            if (serialNo != null && Objects.equals(serialNo, invoice.getString("serialno"))) {
                return row;
            }
        }
        return -1;
    }

    /** Sets a field of the invoice row itself (the bill's other entries may hold fields of the same name). */
    private static void invoiceSet(DynamicObject invoice, String field, Object value) {
        if (value != null && invoice.getDynamicObjectType().getProperty(field) != null) {
            invoice.set(field, value);
        }
    }

    /** The invoice type as the row's field takes it: the type itself for a basedata field, else its number. */
    private Object invoiceType(DynamicObject invoice, String number) {
        if (number == null || !(invoice.getDynamicObjectType().getProperty("invoicetype") instanceof BasedataProp)) {
            return number;
        }
        InvoiceTypeGroup group = context.getDbCache().getInvoiceTypeGroup();
        InvoiceTypeModel type = group == null ? null : group.getByNumber(number);
        return type == null ? null : BusinessDataServiceHelper.loadSingle(type.getId(), "er_invoicetype");
    }
}
