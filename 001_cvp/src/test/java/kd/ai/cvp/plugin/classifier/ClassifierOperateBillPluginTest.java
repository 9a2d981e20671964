/*
 * Tests the combined-classifier test page. Records are saved through the host runner, the page is
 * opened on a classifier id, and custom events of the customtda control are fired, with their JSON
 * replies parsed. results uploads each file to the attachment service, opens the page in
 * operate_test mode and sends all files in one operate_test event. It expects status non_init and
 * returns the per-file results in the order the files were given. Classifiers whose template has
 * no algoid, or which have no entries, show error codes in those results, and an unsaved
 * classifier id shows them at init.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import stub.host.HostRunner;

/**
 * The combined-classifier test page (init limits, classify then recognise each file, missing classifier).
 */
class ClassifierOperateBillPluginTest {

    /**
     * The trailing space lets callers append the open parameters as JSON.
     */
    private static final String OPEN = "open cvp_cls_operate kd.ai.cvp.plugin.classifier.ClassifierOperateBillPlugin ";

    @TempDir
    static Path dir;

    private final HostRunner runner = new HostRunner(System.out);

    @BeforeAll
    static void files() throws Exception {
        Files.write(dir.resolve("a.png"), AlgoAccessAndFileRulesTest.png());
        Files.write(dir.resolve("a.pdf"), AlgoAccessAndFileRulesTest.pdf(1));
    }

    private JSONObject event(String event, String args) {
        String line = runner.exec("custom customtda " + event + " " + args).get(0);
        // Replies read 'control customtda <event>: <json>'; the payload starts after the first ':
        // '.
        return JSON.parseObject(line.substring(line.indexOf(": ") + 2));
    }

    private JSONArray results(long classifierId, String... files) {
        StringBuilder args = new StringBuilder("[");
        for (String name : files) {
            runner.exec("file attachment cls/" + name + " " + dir.resolve(name));
            // A comma is added only once the builder holds more than the opening bracket; fileType
            // is the text after the first dot, so a.png gives png.
            args.append(args.length() > 1 ? "," : "").append("{\"filePath\":\"cls/").append(name).append("\",\"fileName\":\"")
                .append(name).append("\",\"fileType\":\"").append(name.substring(name.indexOf('.') + 1)).append("\",\"fileSize\":\"600\"}");
        }
        runner.exec(OPEN + "{\"bill_classifier_id\":" + classifierId + ",\"operate_key\":\"operate_test\"}");
        JSONObject answer = event("operate_test", args.append("]").toString());
        assertEquals("non_init", answer.getString("status"));
        return answer.getJSONObject("claData").getJSONArray("results");
    }

    @Test
    void initLimitsAndEachFileIsClassifiedAndRecognised() {
        runner.exec("save cvp_cls_info {\"id\":17001,\"name\":\"证照\",\"entryentity\":[{\"templatenumber\":\"OPM-IdCardBack\"},{\"templatenumber\":\"OPM-Passport\"}]}");
        runner.exec(OPEN + "{\"bill_classifier_id\":17001,\"operate_key\":\"operate_test\"}");
        // The init size limit depends on operate_key: 5 for operate_test and 50 for operate_list.
        assertEquals(5, event("init", "").getIntValue("fileSizeMax"));
        runner.exec(OPEN + "{\"bill_classifier_id\":17001,\"operate_key\":\"operate_list\"}");
        assertEquals(50, event("init", "").getIntValue("fileSizeMax"));
        JSONArray results = results(17001, "a.png", "a.pdf");
        for (int i = 0; i < 2; i++) {
            JSONObject r = results.getJSONObject(i);
            // Both files, the PDF included, come back as OPM-IdCardBack with progress complete,
            // empty data and their own file name.
            assertEquals(List.of("OPM-IdCardBack", "识别完成", new JSONObject(), List.of("a.png", "a.pdf").get(i)),
                List.of(r.getString("templateNumber"), r.getString("progress"), r.get("data"), r.getString("fileName")));
            assertEquals(null, r.get("errorCode"));
        }
    }

    @Test
    void selfBuiltTemplateGivesFieldDataAndFailuresGiveErrorCodes() throws Exception {
        String templateData = "{\"recognitionArea\":[{\"fieldName\":\"金额\"}],\"table\":[{\"tableName\":\"明细\",\"tableListName\":[\"品名\",\"数量\"]}]}";
        // Creates a template at the algorithm service directly through the HTTP client, to get an
        // ocrId the saved record can point to.
        String ocrId = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientPost("/template/create", new UrlEncodedFormEntity(List.of(
            new BasicNameValuePair("imageBase64", "x"), new BasicNameValuePair("templateData", templateData)), StandardCharsets.UTF_8))).getJSONObject("data").getString("ocrId");
        runner.exec("save cvp_template {\"number\":\"OCR-CLS\",\"bindingdata\":\"1\",\"algoid\":\"" + ocrId
            + "\",\"temptageinfo\":" + JSON.toJSONString("{\"distinguishPos\":" + templateData + "}") + "}");
        runner.exec("save cvp_template {\"number\":\"OCR-DRAFT\",\"bindingdata\":\"1\"}");
        runner.exec("save cvp_cls_info {\"id\":17002,\"entryentity\":[{\"templatenumber\":\"OCR-CLS\"}]}");
        runner.exec("save cvp_cls_info {\"id\":17003,\"entryentity\":[{\"templatenumber\":\"OCR-DRAFT\"}]}");
        runner.exec("save cvp_cls_info {\"id\":17004}");
        // A self-built template's data maps each field name to its value and each table to rows
        // keyed by column name.
        assertEquals(JSON.parseObject("{\"金额\":\"\",\"明细\":[{\"品名\":\"\",\"数量\":\"\"}]}"), results(17002, "a.png").getJSONObject(0).get("data"));
        // 17003 uses a template saved without algoid and 17004 has no entries; each result carries
        // its error code as a string.
        assertEquals("40003", results(17003, "a.png").getJSONObject(0).getString("errorCode"));
        assertEquals("40005", results(17004, "a.png").getJSONObject(0).getString("errorCode"));

        runner.exec(OPEN + "{\"bill_classifier_id\":17999,\"operate_key\":\"operate_test\"}");
        // An unsaved classifier id makes init give a tip plus a tdaBreakOff event set to true.
        assertEquals(List.of("tip: 该组合识别器不存在，请确定该组合识别器是否已被清理", "control customtda tdaBreakOff: true"),
            runner.exec("custom customtda init"));
    }
}
