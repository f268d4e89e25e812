/*
 * Default-method interface that a plugin can implement without overriding anything. Every
 * deprecated hook does nothing, the getters return null and isDeleting returns false, so callers
 * must handle null from getBillOfInvoice and getBillType.
 */
package kd.fi.er.formplugin.invoicecloud;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

public interface IInvoiceDeprecatedMethodPlugin {
    @Deprecated
    default BillOfInvoice getBillOfInvoice() {
        return null;
    }

    @Deprecated
    default boolean isDeleting() {
        return false;
    }

    @Deprecated
    default void invoiceDeletePageRule(boolean delete) {
    }

    @Deprecated
    default void processInvoiceVO(List<InvoiceVO> invoiceVOs) throws InvoiceCloudException {
    }

    @Deprecated
    default MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

}
