// Stand-in of the licence service (not the real one): every answer is a refusal; no key passes.
package kd.bos.license;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkLicense(String appId, String group) {
        return new LicenseCheckResult(false, "未购买应用 " + appId + " 的许可，请联系管理员。");
    }

    public static boolean lockCount(String key, String serviceName, int count) {
        return false;
    }

    public static void consumeCount(String key) {
    }

    public static void releaseCount(String key) {
    }
}
