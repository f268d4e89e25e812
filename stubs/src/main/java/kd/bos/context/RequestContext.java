// Stand-in for the host platform: who is working, in which organization (from the run's input).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private String userName = "";
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String loginIP;
    private String traceId = "trace-1";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The tenant's code: here its id. */
    public String getTenantCode() {
        return tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    private String client = "";

    /** The kind of client the request came from ("web", "mobile", "api"; the run's "client"). */
    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client == null ? "" : client;
    }

    private String clientFullContextPath = "";

    /** The address the client reaches the server under (the run's "contextPath"). */
    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath == null ? "" : clientFullContextPath;
    }

    /** The address the user logged in from (the run's "loginIP"). */
    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    /** The id tracing the current request through the logs (the run's "traceId", else "trace-1"). */
    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        if (traceId != null) {
            this.traceId = traceId;
        }
    }

    private final Audit audit = new Audit();

    /** What the request is audited under: the service that serves it. */
    public Audit getAudit() {
        return audit;
    }

    /** The audit record of a request. */
    public static class Audit {
        private String serviceName;

        /** The name of the service the request came through (none for a plain page request). */
        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
    }
}
