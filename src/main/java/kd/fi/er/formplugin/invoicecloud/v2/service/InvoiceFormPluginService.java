package kd.fi.er.formplugin.invoicecloud.v2.service;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;

/**
 * What an import plugin does when the invoice cloud's pages close (import, edit of an invoice, deletion of
 * attachments), on PC and on mobile; one implementation per kind of invoice cloud.
 */
public interface InvoiceFormPluginService {

    void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) throws Exception;

    void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event);
}
