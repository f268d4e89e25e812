// Stand-in for the host platform: the web address of a tenant, the client's address of the run ("contextPath"), without its closing "/".
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        String path = RequestContext.get().getClientFullContextPath();
        return path == null ? "" : path.replaceAll("/+$", "");
    }
}
