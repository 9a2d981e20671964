// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getEmpty() {
        return "";
    }
}
