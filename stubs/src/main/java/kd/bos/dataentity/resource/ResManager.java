// Stand-in of the host platform (not the real host): only what the project calls.
// Returns the text itself (no translations); formats it with String.format when arguments are given.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {
    public static String loadKDString(String text, String resId, String appId, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
