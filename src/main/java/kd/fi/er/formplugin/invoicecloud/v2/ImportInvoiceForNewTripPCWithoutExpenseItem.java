/*
 * PC trip plugin that adds only a logger and takes all invoice import behaviour from its parent.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportInvoiceForNewTripPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin{

    private static final Log log = LogFactory.getLog(ImportInvoiceForNewTripPCWithoutExpenseItem.class);


}
