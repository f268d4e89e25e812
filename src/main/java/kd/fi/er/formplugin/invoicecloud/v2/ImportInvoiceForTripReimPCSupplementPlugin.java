/*
 * Reuses the daily reimbursement supplement plugin for trip reimbursement bills, adding a click
 * listener for one more toolbar and reporting the trip bill type.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * Description: 差旅报销单发票补录界面插件
 */
public class ImportInvoiceForTripReimPCSupplementPlugin extends ImportInvoiceForDailyReimPCSupplementPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("advcontoolbarap31");
	}

	@Override
	public BillOfInvoice getBillOfInvoice() {
		return BillOfInvoice.TripReimburseBill;
	}

}
