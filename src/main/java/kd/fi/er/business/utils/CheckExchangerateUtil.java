package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Whether an exchange rate exists for converting a picked currency into a bill's currency.
 */
public class CheckExchangerateUtil {

    /**
     * True when the rate is missing: the picked currency differs from the bill's currency and the exchange-rate
     * table (bd_exrate_tree) holds no rate from the one to the other in force on the date. The table is the one
     * the cost company (else the company) names in its parameter "exratetable"; with none named, any table.
     */
    public static boolean checkExchangerate(DynamicObject company, DynamicObject costCompany, DynamicObject currency,
            Object entryCurrency, Date date) {
        if (currency == null || entryCurrency == null) {
            return false;
        }
        Long targetId = ErCommonUtils.getPk(currency);
        Long sourceId = ErCommonUtils.getPk(entryCurrency);
        if (Objects.equals(targetId, sourceId)) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgcur", "=", sourceId));
        filters.add(new QFilter("cur", "=", targetId));
        filters.add(new QFilter("effectdate", "<=", date));
        filters.add(new QFilter("expirydate", ">=", date));
        DynamicObject org = costCompany != null ? costCompany : company;
        Object table = org == null ? null : SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam("er", ErCommonUtils.getPk(org)), "exratetable");
        if (table != null && !table.toString().isEmpty()) {
            filters.add(new QFilter("exctable", "=", Long.valueOf(table.toString())));
        }
        return !QueryServiceHelper.exists("bd_exrate_tree", filters.toArray(new QFilter[0]));
    }
}
