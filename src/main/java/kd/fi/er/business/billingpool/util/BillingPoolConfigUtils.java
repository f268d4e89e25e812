/*
 * Loads a cost company's enabled billing-pool configurations as models.
 */
package kd.fi.er.business.billingpool.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * Reads the billing-pool configurations (er_billingpoolconfig).
 */
public class BillingPoolConfigUtils {

    /**
     * Must name every column that BillingPoolConfigModel.of reads from a row.
     */
    private static final String FIELDS = "id,canimport,canmanualadd,equalwl,equalcostcompany,ctltype,crossyear,"
            + "collectorselectrange,period,uptomonth";

    /** The enabled configurations of a cost company, oldest first; none for no company. */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long costCompanyId) {
        List<BillingPoolConfigModel> configs = new ArrayList<>();
        // Null and zero both mean no company, so no query runs and the list is empty.
        if (costCompanyId == null || costCompanyId == 0L) {
            return configs;
        }
        QFilter filter = new QFilter("costcompany", "=", costCompanyId);
        filter.and("enable", "=", "1");
        // Sorting by id puts the row with the lowest id first for callers that use the first
        // configuration.
        for (DynamicObject row : QueryServiceHelper.query("er_billingpoolconfig", FIELDS, new QFilter[]{filter}, "id")) {
            configs.add(BillingPoolConfigModel.of(row));
        }
        return configs;
    }
}
