// Stand-in for the host platform: the web address of a tenant, the client's address of the run ("contextPath"), without its closing "/".
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        String path = RequestContext.get().getClientFullContextPath();
        return path == null ? "" : path.replaceAll("/+$", "");
    }

    /** The address an image stored under this path is shown from (after the user's rights are checked): the client's address and the path. */
    public static String getCheckAuthImageUrl(String path) {
        return getDomainContextUrlByTenantCode(null) + "/" + (path == null ? "" : path);
    }
}
