/*
 * Drives the preset template test page through the host runner. Each test saves a cvp_template
 * record with a preset number, opens the test page on that record in operate_test mode, stores a
 * file in the attachment service and fires the operate_test event of the customtexttable control.
 * The control's reply lines are parsed as JSON. The recognised keys, labels or values are then
 * compared with what the preset's enum class declares. The image and PDF are written once into a
 * static temp dir before all tests, and nextId gives each saved template its own id.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import stub.host.HostRunner;

/**
 * The preset template test page over a stored preset template (name label, init, operate_test per number).
 */
class OcrPersetTemplateTestPluginTest {

    /**
     * Preset numbers that each map through AlgoMapClassEnum to an enum class; the second test
     * walks every one of them and expects the answer's keys in that enum's constant order.
     */
    private static final String[] NUMBERS = {"OPM-CertificateOfResignation", "OPM-CertificateOfDegree", "OPM-Diploma", "OPM-Invoice",
        "OPM-BankReceipt", "OPM-BankCard", "OPM-IDCardFront", "OPM-IdCardBack", "OPM-DrivingLicenseFront", "OPM-Passport",
        "OPM-GeneralSpotting", "OPM-GeneralTablePreset", "OPM-PaymentRecord"};

    @TempDir
    static Path dir;

    /**
     * Static so ids stay distinct across every test in this class; open increments before use, so
     * the first template saved gets 16001.
     */
    private static long nextId = 16000;

    private final HostRunner runner = new HostRunner(System.out);

    @BeforeAll
    static void files() throws Exception {
        Files.write(dir.resolve("a.png"), AlgoAccessAndFileRulesTest.png());
        Files.write(dir.resolve("two.pdf"), AlgoAccessAndFileRulesTest.pdf(2));
    }

    /**
     * Saves a fresh template, then opens the test page on its id; the page's output starts with
     * the name label, followed by the control's init event.
     */
    private List<String> open(String number, String name) {
        long id = ++nextId;
        runner.exec("save cvp_template {\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + name + "\"}");
        return runner.exec("open cvp_template_test kd.ai.cvp.plugin.OcrPersetTemplateTestPlugin {\"pkId\":" + id + ",\"operate_key\":\"operate_test\"}");
    }

    /**
     * The file is first stored at up/<name> because the operate_test payload passes only that url;
     * fileSize is a fixed string, not the real size.
     */
    private List<String> test(String name, String type) {
        runner.exec("file attachment up/" + name + " " + dir.resolve(name));
        return runner.exec("custom customtexttable operate_test {\"fileName\":\"" + name + "\",\"fileSize\":\"600\",\"fileType\":\""
            + type + "\",\"url\":\"up/" + name + "\"}");
    }

    /**
     * Reply lines read 'control customtexttable <event>: <json>'; the head is asserted before
     * being cut off, so a wrong event fails with the whole line as its message.
     */
    private static JSONObject data(String line, String event) {
        String head = "control customtexttable " + event + ": ";
        assertTrue(line.startsWith(head), line);
        return JSON.parseObject(line.substring(head.length()));
    }

    private static List<String> keys(JSONObject answer, String key) {
        return answer.getJSONArray("data").stream().map(f -> ((JSONObject) f).getString(key)).collect(Collectors.toList());
    }

    @Test
    void pageShowsNameAndAnswersPngAndFirstPageOfPdf() {
        List<String> opened = open("OPM-IDCardFront", "身份证人像面");
        assertEquals("label templatename: 身份证人像面", opened.get(0));
        assertEquals("OPM-IDCardFront", data(opened.get(1), "init").getString("markdownName"));
        JSONObject answer = data(test("a.png", "png").get(0), "operate_test");
        assertEquals(List.of("姓名", "性别", "民族", "出生", "住址", "公民身份号码"), keys(answer, "label"));
        assertEquals(List.of("", "", "", "", "", ""), keys(answer, "value"));
        assertTrue(answer.getString("url").startsWith("tempfile/"));
        // A two-page PDF first yields a tip that only the first page is recognised, so its answer
        // is the second line.
        List<String> pdf = test("two.pdf", "pdf");
        assertEquals("tip: 文件“two.pdf”上传成功，多页pdf仅支持识别首页内容。", pdf.get(0));
        assertEquals(6, keys(data(pdf.get(1), "operate_test"), "key").size());
        // a test without file information names this page
        assertEquals("预置模板身份证人像面测试异常:预置模板测试异常，请联系管理员处理。",
            data(runner.exec("custom customtexttable operate_test").get(0), "error").getString("message"));
    }

    @Test
    void eachPresetNumberAnswersWithItsOwnFieldsAndAnUnknownNumberIsAnError() {
        for (String number : NUMBERS) {
            open(number, number);
            // Expected keys come from the enum constants in declaration order, so the answer must
            // list its fields in that same order.
            List<String> expected = Arrays.stream(AlgoMapClassEnum.getValue(number).getEnumConstants())
                .map(PersetEnum::getKey).collect(Collectors.toList());
            assertEquals(expected, keys(data(test("a.png", "png").get(0), "operate_test"), "key"), number);
        }
        // A number absent from the preset map still opens, but testing it ends in an error event
        // that names the number.
        open("OPM-Unknown", "未知");
        assertEquals("预置模板未知测试异常:该预置模版【OPM-Unknown】不存在，请检查该预置模版是否正常",
            data(test("a.png", "png").get(0), "error").getString("message"));
    }
}
