// Stand-in of the algorithm service: the template-wizard, preset-template and combined-classifier paths.
// Every answer is computed from the request in the shape the project parses; no recognition happens.
package stub.algo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TemplatePaths {

    /** Published templates: ocrId -> templateData. */
    private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();

    private static final String[] PRESET_PATHS = {"/demission/recognize", "/education/recognize", "/diploma/recognize",
        "/vatinvoice/recognition/five", "/template/bankTicket", "/presetocr/bankcard/recognize", "/presetocr/idcard/recognize",
        "/presetocr/drivingLicense/recognize/front", "/presetocr/passport/recognize", "/presetocr/general/spotting",
        "/table/generalTableRec/rec", "/nlpservice/paymentExtract"};

    private TemplatePaths() {
    }

    public static void register(AlgoServiceStub stub) {
        stub.route("/template/textRecognize", r -> empty(r, "imageBase64") ? error(1003, "imageBase64 is empty") : ok(""));
        stub.route("/template/postCorrectType", r -> ok(JSON.parseArray(
            "[{\"type\":\"none\",\"name\":\"不校正\"},{\"type\":\"number\",\"name\":\"数字\"},{\"type\":\"date\",\"name\":\"日期\"}]")));
        stub.route("/template/test", r -> empty(r, "rImageBase64") || empty(r, "tImageBase64") ? error(1003, "image is empty")
            : empty(r, "templateData") ? error(1001, "templateData is empty") : ok(ocrData(r.getParam("templateData"))));
        stub.route("/template/query", r -> ok(Map.of("result", TEMPLATES.containsKey(String.valueOf(r.getParam("ocrId"))))));
        stub.route("/template/create", r -> {
            if (empty(r, "imageBase64")) {
                return error(1005, "imageBase64 is empty");
            }
            if (empty(r, "templateData")) {
                return error(1001, "templateData is empty");
            }
            String ocrId = UUID.randomUUID().toString().replace("-", "");
            TEMPLATES.put(ocrId, r.getParam("templateData"));
            return ok(Map.of("ocrId", ocrId));
        });
        stub.route("/template/synchronize", r -> {
            String ocrId = String.valueOf(r.getParam("ocrId"));
            if (!TEMPLATES.containsKey(ocrId)) {
                return error(1004, "ocrId not found");
            }
            if (empty(r, "imageBase64") || empty(r, "templateData")) {
                return error(1001, "templateData or imageBase64 is empty");
            }
            TEMPLATES.put(ocrId, r.getParam("templateData"));
            return ok(Map.of("ocrId", ocrId));
        });
        stub.route("/template/recognize", r -> {
            String templateData = TEMPLATES.get(String.valueOf(r.getParam("ocrId")));
            return templateData == null ? error(1004, "ocrId not found")
                : empty(r, "imageBase64") ? error(1003, "imageBase64 is empty") : ok(ocrData(templateData));
        });
        for (String path : PRESET_PATHS) {
            stub.route(path, r -> empty(r, "imageData") && empty(r, "imageBase64") && r.getFile("file") == null
                ? error(40002, "image is empty") : ok(new JSONObject()));
        }
        // the combined classifier: answers the first candidate template
        stub.route("/classifier/classify", r -> {
            String numbers = r.getParam("templateNumbers");
            if (numbers == null || numbers.isEmpty() || empty(r, "imageBase64")) {
                return error(40002, "templateNumbers or imageBase64 is empty");
            }
            return ok(Map.of("templateNumber", numbers.split(",")[0]));
        });
    }

    /** Every recognition area (each name of its nameList) and table of templateData, values empty. */
    private static JSONObject ocrData(String templateData) {
        JSONObject pos = JSON.parseObject(templateData);
        JSONObject text = new JSONObject(true);
        JSONObject table = new JSONObject(true);
        JSONArray areas = pos.getJSONArray("recognitionArea");
        for (int i = 0; areas != null && i < areas.size(); i++) {
            JSONObject area = areas.getJSONObject(i);
            JSONArray names = area.getJSONArray("nameList");
            if (names == null || names.isEmpty()) {
                text.put(area.getString("fieldName"), "");
            } else {
                names.forEach(n -> text.put(String.valueOf(n), ""));
            }
        }
        JSONArray tables = pos.getJSONArray("table");
        for (int i = 0; tables != null && i < tables.size(); i++) {
            JSONObject t = tables.getJSONObject(i);
            JSONArray columns = t.getJSONArray("tableListName");
            JSONArray row = new JSONArray();
            for (int c = 0; columns != null && c < columns.size(); c++) {
                row.add("");
            }
            JSONArray rows = new JSONArray();
            rows.add(row);
            table.put(t.getString("tableName"), rows);
        }
        JSONObject ocrResult = new JSONObject(true);
        ocrResult.put("text", text);
        ocrResult.put("table", table);
        return new JSONObject(Map.of("ocrResult", ocrResult));
    }

    private static boolean empty(AlgoRequest r, String name) {
        String value = r.getParam(name);
        return value == null || value.isEmpty();
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", 0);
        answer.put("description", "success");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject error(int code, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", code);
        answer.put("description", description);
        return answer;
    }
}
