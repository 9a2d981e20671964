// Stand-in of the algorithm service (not the real one): a plain HTTP server on 127.0.0.1 that
// answers the registered paths from the request, in the shape the callers parse; no recognition
// happens. A String answer is sent as is, anything else as JSON; a throw answers HTTP 500 and an
// unknown path 404.
package stub.algo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AlgoServiceStub {
    private static AlgoServiceStub shared;
    private final Map<String, Function<AlgoRequest, Object>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    private AlgoServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "algo-stub");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread inherits daemon status from the thread that starts the server
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The one stand-in of this JVM, started on a free port with every path registered. */
    public static synchronized AlgoServiceStub shared() {
        if (shared == null) {
            try {
                shared = new AlgoServiceStub();
            } catch (IOException e) {
                throw new IllegalStateException("algorithm-service stand-in did not start", e);
            }
            DocPaths.register(shared);
            TemplatePaths.register(shared);
            TaskPaths.register(shared);
        }
        return shared;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void route(String path, Function<AlgoRequest, Object> handler) {
        routes.put(path, handler);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            AlgoRequest req = new AlgoRequest(ex);
            Function<AlgoRequest, Object> handler = routes.get(req.getPath());
            if (handler == null) {
                status = 404;
                body = "no such path: " + req.getPath();
            } else {
                Object answer = handler.apply(req);
                body = answer instanceof String ? (String) answer : JSON.toJSONString(answer);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
