/*
 * Looks up each imported invoice's type in the invoice type group cached in the context. It
 * collects the invoice number of every invoice whose type is not found there, or the serial number
 * when that number is null. When any are collected, it stores one error-level message listing
 * them, comma-joined, in the context's invoice results under this class's name.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Refuses invoices of a type the app does not know (not among the invoice types): they could not be written.
 */
public class InvoiceTypeValidator implements InvoiceValidator {

    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        InvoiceTypeGroup types = context.getDbCache().getInvoiceTypeGroup();
        // With no type group cached there is nothing to check against, so every invoice passes.
        if (types == null) {
            return;
        }
        List<String> unknown = new ArrayList<>();
        for (InvoiceVO vo : context.getInvoiceVOs()) {
            if (types.getByNumber(vo.getInvoiceType()) == null) {
                // For example, unknown types on invoice "001" and on a numberless invoice with
                // serial "S9" give "001,S9".
                unknown.add(vo.getInvoiceNo() == null ? vo.getSerialNo() : vo.getInvoiceNo());
            }
        }
        if (unknown.isEmpty()) {
            return;
        }
        InvoiceProcessMessage message = new InvoiceProcessMessage();
        message.setLevel("error");
        message.setMessage(String.format(ResManager.loadKDString("发票类型不存在：%s", "InvoiceTypeValidator_0",
                "fi-er-formplugin"), String.join(",", unknown)));
        InvoiceProcessResult result = new InvoiceProcessResult();
        result.getProcessResult().add(message);
        // Keyed by the validator's class name, one result per validator.
        context.getInvoiceResult().put(getClass().getName(), result);
    }
}
