package kd.fi.er.business.billingpool.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cost company's billing-pool configuration (er_billingpoolconfig): how bills may enter the pool, which pool
 * bills a reimbursement may pick, and how far back their invoices may date.
 */
public class BillingPoolConfigModel {
    /** Invoice dates are limited by the period and the year. */
    public static final String STRICT_CONTROL = "STRICT_CONTROL";

    private boolean canImport;
    private boolean canManualAdd;
    private boolean equalWl;
    private boolean equalCostCompany;
    private String ctlType;
    private boolean crossYear;
    private String collectorSelectRange;
    private int period;
    private int upToMonth;

    /** The model of one stored configuration row. */
    public static BillingPoolConfigModel of(DynamicObject row) {
        BillingPoolConfigModel model = new BillingPoolConfigModel();
        model.canImport = row.getBoolean("canimport");
        model.canManualAdd = row.getBoolean("canmanualadd");
        model.equalWl = row.getBoolean("equalwl");
        model.equalCostCompany = row.getBoolean("equalcostcompany");
        model.ctlType = row.getString("ctltype");
        model.crossYear = row.getBoolean("crossyear");
        model.collectorSelectRange = row.getString("collectorselectrange");
        model.period = row.getInt("period");
        model.upToMonth = row.getInt("uptomonth");
        return model;
    }

    /** Bills may be imported into the pool. */
    public boolean canImport() {
        return canImport;
    }

    /** Bills may be added to the pool by hand. */
    public boolean canManualAdd() {
        return canManualAdd;
    }

    /** A pool bill's seller must be the reimbursement's payee (the supplier of the same number). */
    public boolean equalWl() {
        return equalWl;
    }

    /** A pool bill's cost company must be the reimbursement's. */
    public boolean equalCostCompany() {
        return equalCostCompany;
    }

    public String getCtlType() {
        return ctlType;
    }

    /** Last year's invoices stay selectable until the month after getUpToMonth. */
    public boolean isCrossYear() {
        return crossYear;
    }

    /** Whose pool bills may be picked: see BillingPoolUtils.getUserFilterByCollectorRange. */
    public String getCollectorSelectRange() {
        return collectorSelectRange;
    }

    /** How many days back an invoice may date. */
    public int getPeriod() {
        return period;
    }

    public int getUpToMonth() {
        return upToMonth;
    }
}
