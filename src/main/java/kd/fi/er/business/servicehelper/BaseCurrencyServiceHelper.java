package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The base (local) currency a bill's amounts are kept in: the cost company's, else the company's (bos_org
 * "basecurrency").
 */
public class BaseCurrencyServiceHelper {

    /** The base currency's id, or null when neither company has one. */
    public static Long getBaseCurrencyId(Object company, Object costCompany) {
        Long currency = baseCurrencyOf(ErCommonUtils.getPk(costCompany));
        return currency != null ? currency : baseCurrencyOf(ErCommonUtils.getPk(company));
    }

    private static Long baseCurrencyOf(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,basecurrency");
        return org == null ? null : ErCommonUtils.getPk(org.get("basecurrency"));
    }

    /** The base currency (bd_currency) of an organization; null when it has none. */
    public static DynamicObject getBaseCurrencyObject(Long orgId) {
        Long currency = baseCurrencyOf(orgId);
        return currency == null ? null : BusinessDataServiceHelper.loadSingle(currency, "bd_currency");
    }
}
