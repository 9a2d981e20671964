// Stand-in of the host platform (not the real host): only what the project calls.
// One current context; the host runner gives each command a fresh trace id and request id.
package kd.bos.context;

import stub.host.Host;
import stub.host.TenantInfo;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getTraceId() {
        return Host.traceId();
    }

    public String getRequestId() {
        return Host.requestId();
    }

    public long getCurrUserId() {
        return Long.getLong("cvp.stub.user.id", 1001L);
    }

    public String getUserName() {
        return System.getProperty("cvp.stub.user.name", "administrator");
    }

    public String getTenantCode() {
        return "stub_tenant";
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo("stub tenant");
    }
}
