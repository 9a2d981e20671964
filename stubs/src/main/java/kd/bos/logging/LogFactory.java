// Stand-in of the host platform (not the real host): only what the project calls.
// Logs go to standard error.
package kd.bos.logging;

import stub.host.StdErrLog;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getSimpleName());
    }
}
