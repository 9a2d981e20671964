// Stand-in of the licence service (not the real one): every answer is a refusal; no key passes.
package kd.bos.license;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
