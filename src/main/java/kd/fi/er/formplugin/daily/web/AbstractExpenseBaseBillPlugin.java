package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * The base of the expense bills' edit plugins (loan bills and the like): a bill plugin whose subclasses keep
 * the bill's rows, totals and dates in step; it adds nothing of its own to the platform's bill events.
 */
public abstract class AbstractExpenseBaseBillPlugin extends AbstractBillPlugIn {
}
