package kd.fi.er.formplugin.trip.dailybiz;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the trip reimbursement bill plugins that remove the rows tied to deleted trip or detail rows; the
 * row events are handled by the subclasses.
 */
public abstract class AbsDeleteServiceFeeFormPlugin extends AbstractBillPlugIn {
}
