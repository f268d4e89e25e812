package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Imports the invoice cloud's invoices into a checking pay bill (er_checkingpaybill): its invoices
 * ("invoiceentry"), one row per invoice number.
 */
public class ImportInvoiceForCheckingPayBillPlugin extends AbstractBillPlugIn {

    /** The company that bears the bill's cost ("company"), whose invoice cloud settings apply. */
    protected DynamicObject getCostCompanyDO() {
        return (DynamicObject) getModel().getValue("company");
    }

    /** Adds each invoice not yet on the bill (by invoice number) as a row of its invoices. */
    protected void executeProcess(List<InvoiceVO> invoiceVOs) {
        IDataModel model = getModel();
        DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
        for (InvoiceVO invoice : invoiceVOs) {
            boolean known = false;
            for (DynamicObject row : invoices) {
                known = known || (invoice.getInvoiceNo() != null && invoice.getInvoiceNo().equals(row.getString("invoiceno")));
            }
            if (known) {
                continue;
            }
            int row = model.createNewEntryRow("invoiceentry");
            model.setValue("invoiceno", invoice.getInvoiceNo(), row);
            model.setValue("invoicecode", invoice.getInvoiceCode(), row);
            model.setValue("invoicetype", invoice.getInvoiceType(), row);
            model.setValue("totalamount", invoice.getTotalAmount(), row);
            model.setValue("serialno", invoice.getSerialNo(), row);
        }
    }
}
