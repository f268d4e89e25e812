package kd.fi.er.business.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Rules of offsetting invoice tax against a bill's amounts.
 */
public class InvoiceOffsetUtils {

    /**
     * Whether the tax on a bill's invoices may be deducted: the cost company is a general taxpayer (its expense
     * app parameter "taxpayertype" is "1"); never when either company is unknown.
     */
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        if (companyId == null || costCompanyId == null) {
            return false;
        }
        Object type = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", costCompanyId), "taxpayertype");
        return type != null && "1".equals(type.toString());
    }
}
