// Stand-in of the algorithm service: the task paths that extraction (TIE) and comparison (TDA)
// reach outside the licence gate, i.e. cancelling a task (a closing test page, the cancel events).
// Creating and querying tasks lie behind the licence and get no answer here.
package stub.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TaskPaths {
    public static void register(AlgoServiceStub stub) {
        stub.route("/vrsp/tie/cancelTask", TaskPaths::cancel);
        stub.route("/vrsp/tda/cancelTask", TaskPaths::cancel);
    }

    /** A numeric task id is cancelled (errorCode 0, status cancel); anything else is a parameter error. */
    private static Object cancel(AlgoRequest req) {
        String taskId = req.getParam("taskId");
        boolean ok = taskId != null && taskId.matches("\\d+");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requestId", req.getHeader("traceId"));
        answer.put("errorCode", ok ? 0 : 40002);
        answer.put("description", ok ? "ok" : "taskId is not a task id: " + taskId);
        answer.put("data", ok ? Map.of("taskId", taskId, "status", "cancel") : null);
        return answer;
    }
}
