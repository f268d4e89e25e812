package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.util.Map;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Turns invoices picked from the bill's own invoice entry into entry rows to relate: like the plain copy, but each
 * keeps the id of the invoice row it already has on the bill (found by serial number in the bill's invoice rows).
 */
public class CopyInvoiceToInvoiceEntryBoCompensationServiceImpl extends CopyInvoiceVOToInvoiceEntryBOServiceImpl {

    public CopyInvoiceToInvoiceEntryBoCompensationServiceImpl(InvoiceContext context) {
        super(context);
    }

    @Override
    protected InvoiceEntryBO toBo(InvoiceVO vo) {
        InvoiceEntryBO bo = super.toBo(vo);
        Map<String, Object> row = context.getExistingInvoiceEntrySnapshot().get(vo.getSerialNo());
        if (row == null && context.getExtView() != null) {
            for (kd.bos.dataentity.entity.DynamicObject invoice : context.getExtView().getModel().getEntryEntity("invoiceentry")) {
                if (vo.getSerialNo() != null && vo.getSerialNo().equals(invoice.getString("serialno"))) {
                    bo.setEntryId((Long) invoice.getPkValue());
                    return bo;
                }
            }
        }
        if (row != null && row.get("id") instanceof Long) {
            bo.setEntryId((Long) row.get("id"));
        }
        return bo;
    }
}
