package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;

/**
 * The international tax settings of companies (er_worldconfig, one row per company).
 */
public class ErWorldConfig {

    public static boolean hasConfig(Long companyId) {
        return companyId != null && load(companyId) != null;
    }

    /** The company's settings, or null when it has none. */
    public static WorldConfigBo getConfigBO(Long companyId) {
        DynamicObject config = companyId == null ? null : load(companyId);
        return config == null ? null : new WorldConfigBo(config);
    }

    private static DynamicObject load(Long companyId) {
        return BusinessDataServiceHelper.loadSingle("er_worldconfig", "id,company,enablewithholdingtax",
                new QFilter[]{new QFilter("company", "=", companyId)});
    }
}
