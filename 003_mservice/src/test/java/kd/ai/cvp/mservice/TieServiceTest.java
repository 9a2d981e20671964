/*
 * Tests the extraction plan endpoints on OcrServiceImpl as the host calls them: listing plan
 * fields, creating extraction tasks, and querying stored results. Plans and history rows are
 * seeded with the host's save command, and files are uploaded to the attachment service. The
 * static attachment helper here is also used by TdaServiceTest.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.host.HostRunner;

/**
 * Plan fields, extraction task creation and query, called on OcrServiceImpl as the host calls them.
 */
class TieServiceTest {

    private final HostRunner runner = new HostRunner(System.out);
    private final OcrServiceImpl service = new OcrServiceImpl();

    /**
     * Uploads under the given name with an empty path and returns the upload's result string,
     * which the service takes as the file argument.
     */
    static String attachment(String name, byte[] bytes) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "", new ByteArrayInputStream(bytes)));
    }

    private static int code(String json) {
        return JSON.parseObject(json).getIntValue("errorCode");
    }

    @Test
    void getAllTieFieldsListsKnownPlansWithTableFlags() {
        runner.exec("save cvp_ie_mouldplan {\"number\":\"TIE-F1\",\"name\":\"合同\",\"entryentity\":[{\"extractfield\":\"甲方\",\"extractnum\":\"partya\"},"
                + "{\"extractfield\":\"金额\",\"extractnum\":\"amount\",\"tabnum\":\"t1\",\"tabname\":\"明细\"},{\"extractfield\":\"行号\",\"extractnum\":\"row\",\"tabnum\":\"t1\"}]}");
        // The list holds a known plan, an empty item and an unknown plan. Only TIE-F1 is answered,
        // so empty and unknown numbers are dropped.
        JSONArray plans = JSON.parseArray(service.getAllTieFields("TIE-F1,,TIE-NONE,"));
        assertEquals(1, plans.size());
        assertEquals("合同", plans.getJSONObject(0).getString("planName"));
        JSONArray fields = plans.getJSONObject(0).getJSONArray("fields");
        // A field counts as a table field only when it has a tabname: 金额 has both tabnum and
        // tabname. 行号 has tabnum t1 alone, so it is reported as not a table field and has no table
        // name.
        assertEquals(List.of("false", "true", "false"), List.of(fields.getJSONObject(0).getString("fisTableField"),
                fields.getJSONObject(1).getString("fisTableField"), fields.getJSONObject(2).getString("fisTableField")));
        assertEquals(List.of("金额", "amount", "明细", "t1"), List.of(fields.getJSONObject(1).getString("fname"),
                fields.getJSONObject(1).getString("fnumber"), fields.getJSONObject(1).getString("ftableName"), fields.getJSONObject(1).getString("ftableNumber")));
        assertNull(fields.getJSONObject(2).get("ftableName"));
        // An empty plan list is a 40002 error.
        assertEquals(40002, code(service.getAllTieFields("")));
    }

    @Test
    void createTieTaskAnswersValidationErrorsThenLicenceRefusal() throws IOException {
        runner.exec("save cvp_ie_mouldplan {\"number\":\"TIE-C1\",\"name\":\"发票\"}");
        String png = attachment("contract.png", AlgoAccessAndFileRulesTest.png());
        String txt = attachment("note.txt", "plain text".getBytes(StandardCharsets.UTF_8));
        // Arguments are file, pages, plan number and business object. The rows, in order: empty
        // file, empty plan, empty business object, missing file, text file, unknown business
        // object, unknown plan, page 2 of a one-page image, and a page list that is not numeric.
        String[][] invalid = {{"", "1", "TIE-C1", "demo_bill"}, {png, "1", "", "demo_bill"}, {png, "1", "TIE-C1", ""},
                {"att/none.png", "1", "TIE-C1", "demo_bill"}, {txt, "1", "TIE-C1", "demo_bill"}, {png, "1", "TIE-C1", "no_such_bill"},
                {png, "1", "TIE-NONE", "demo_bill"}, {png, "2", "TIE-C1", "demo_bill"}, {png, "1,x", "TIE-C1", "demo_bill"}};
        for (String[] a : invalid) {
            assertEquals(40002, code(service.createTieTask(a[0], a[1], a[2], a[3], "88")), String.join("|", a));
        }
        JSONObject refused = JSON.parseObject(service.createTieTask(png, "1", "TIE-C1", "demo_bill", "88"));
        assertEquals(40004, refused.getIntValue("errorCode"));
        assertEquals("未获得视觉识别服务许可，请先购买。", refused.getString("description"));
        // Empty pages also pass validation, as do pages 1,2 on a two-page docx; both reach the
        // licence refusal.
        assertEquals(40004, code(service.createTieTask(png, "", "TIE-C1", "demo_bill", "88")));
        String docx = attachment("contract.docx", AlgoAccessAndFileRulesTest.docx(2));
        assertEquals(40004, code(service.createTieTask(docx, "1,2", "TIE-C1", "demo_bill", "88")));
        // Refusals leave no history row for bill 88.
        assertTrue(QueryServiceHelper.query("cvp_ie_history", "id", new QFilter[]{new QFilter("billid", "=", "88")}).isEmpty());
    }

    @Test
    void queryTieTaskResultReturnsStoredRowDecryptedAndRefusesUnknownTask() {
        // The result is stored encrypted, so the query must decrypt it to expose the amount.
        runner.exec("save cvp_ie_history {\"taskid\":\"7001\",\"extractstatus\":\"success\",\"progressinfo\":\"100\",\"billdoc\":\"a.png\",\"billieresult\":\""
                + CommonUtil.encryptString("{\"amount\":\"12\"}") + "\"}");
        JSONObject result = JSON.parseObject(service.queryTieTaskResult("7001"));
        assertEquals(0, result.getIntValue("errorCode"));
        JSONObject view = result.getJSONObject("data");
        // The answer nests: data holds taskId, status and progress, plus an inner data with
        // fileName taken from billdoc and the decrypted result under its own data.
        assertEquals(List.of("7001", "success", "100"), List.of(view.getString("taskId"), view.getString("status"), view.getString("progress")));
        assertEquals("12", view.getJSONObject("data").getJSONObject("data").getString("amount"));
        assertEquals("a.png", view.getJSONObject("data").getString("fileName"));
        // Unknown and empty ids answer 31001, a different code from the comparison query's 40002.
        assertEquals(31001, code(service.queryTieTaskResult("7999")));
        assertEquals(31001, code(service.queryTieTaskResult("")));
    }
}
