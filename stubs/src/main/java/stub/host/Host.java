// Stand-in of the host platform: state shared by the stand-in's classes (request ids, file root).
package stub.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public final class Host {
    private static volatile String traceId;
    private static volatile String requestId;
    private static File tempRoot;

    static {
        newRequest();
    }

    private Host() {
    }

    /** A new request: fresh trace id and request id. */
    public static void newRequest() {
        traceId = UUID.randomUUID().toString().replace("-", "");
        requestId = UUID.randomUUID().toString().replace("-", "");
    }

    public static String traceId() {
        return traceId;
    }

    public static String requestId() {
        return requestId;
    }

    /** The folder of the file services: setting cvp.stub.file.root, else a fresh temp dir. */
    public static synchronized File fileRoot() {
        String root = System.getProperty("cvp.stub.file.root");
        if (root != null && !root.isEmpty()) {
            return new File(root);
        }
        if (tempRoot == null) {
            try {
                tempRoot = Files.createTempDirectory("cvp-stub-files").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return tempRoot;
    }
}
