// Stand-in of the host platform: tenant of the request context.
package stub.host;

public class TenantInfo {
    private final String name;

    public TenantInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
