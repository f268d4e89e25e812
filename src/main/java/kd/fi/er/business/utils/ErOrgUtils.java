package kd.fi.er.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * Organization look-ups of the expense pages.
 */
public class ErOrgUtils {

    /**
     * The cost company of the page: the one the home page's service names, else the company of the current
     * user's main department; null when neither is known.
     */
    public static Long getCostCompanyId(AbstractFormPlugin plugin, ErMainPageDailyService service) {
        Long companyId = service == null ? null : service.getCostCompanyId();
        if (companyId != null) {
            return companyId;
        }
        return CommonServiceHelper.getCompanyIdByUserId(RequestContext.get().getCurrUserId());
    }
}
