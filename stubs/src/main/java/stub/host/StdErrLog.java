// Stand-in of the host platform: a log that writes to standard error ({} placeholders; a
// trailing Throwable argument prints its stack trace).
package stub.host;

import java.io.PrintStream;

import kd.bos.logging.Log;

public class StdErrLog implements Log {
    private final String name;

    public StdErrLog(String name) {
        this.name = name;
    }

    @Override
    public void info(String msg) {
        write("INFO", msg, null);
    }

    @Override
    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    @Override
    public void warn(String msg, Throwable t) {
        write("WARN", msg, new Object[] {t});
    }

    @Override
    public void error(String msg) {
        write("ERROR", msg, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        write("ERROR", msg, new Object[] {t});
    }

    @Override
    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int used = 0;
        int p = 0;
        String f = String.valueOf(format);
        if (args != null) {
            for (int q; used < args.length && (q = f.indexOf("{}", p)) >= 0; p = q + 2) {
                sb.append(f, p, q).append(args[used++]);
            }
        }
        sb.append(f.substring(p));
        PrintStream err = System.err;
        synchronized (err) {
            err.println(sb);
            if (args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace(err);
            }
        }
    }
}
