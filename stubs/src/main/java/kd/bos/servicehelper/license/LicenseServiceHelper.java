// Stand-in for the host platform: the licence service. There is no licence here: every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("No licence for feature group " + groupNumber + ".");
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        return refuse("No licence for " + bizObjNumber + " of app " + appId + ".");
    }

    private static LicenseCheckResult refuse(String msg) {
        LicenseCheckResult result = new LicenseCheckResult();
        result.setHasLicense(Boolean.FALSE);
        result.setMsg(msg);
        return result;
    }

    /** The modules the tenant holds a licence for: none, as there is no licence here. */
    public static java.util.Set<String> getLicenseModules() {
        return new java.util.HashSet<>();
    }
}
