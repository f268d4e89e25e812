package kd.fi.er.business.bizinterface.common.billingpool;

/**
 * Marks a bill plugin that takes invoices from the billing pool (its close callback "importbilling").
 */
public interface IBillingPoolService {
}
