package kd.fi.er.formplugin.web.tripstandard.util;

import kd.bos.context.RequestContext;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * Helpers of the trip standard forms.
 */
public class TripStandardUtils {

    /** The company of the current user's main department; null when there is none. */
    public static Long getCurrentUserCompanyId() {
        return CommonServiceHelper.getCompanyIdByUserId(RequestContext.get().getCurrUserId());
    }
}
