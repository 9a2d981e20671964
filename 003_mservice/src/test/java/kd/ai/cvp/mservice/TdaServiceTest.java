/*
 * Tests creation and query of comparison tasks on OcrServiceImpl. Creation is checked stage by
 * stage: missing parameters, an unknown plan, unusable files, then the no-licence answer. None of
 * the refused calls leaves a task history row for the bill. The query reads a history row whose
 * result is stored encrypted and answers it decrypted.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.host.HostRunner;

/**
 * Comparison task creation (validation, plan, files, licence) and query, called on OcrServiceImpl.
 */
class TdaServiceTest {

    private final HostRunner runner = new HostRunner(System.out);
    private final OcrServiceImpl service = new OcrServiceImpl();

    private static int code(String json) {
        return JSON.parseObject(json).getIntValue("errorCode");
    }

    @Test
    void createTdaTaskChecksParamsPlanAndFilesThenAnswersNoLicence() throws IOException {
        runner.exec("save cvp_tda_plan {\"number\":\"TDA-S1\",\"name\":\"合同比对\",\"mulignore\":\"1,3,\"}");
        // Files are uploaded with TieServiceTest's helper, which stores each file under its name.
        String base = TieServiceTest.attachment("base.pdf", AlgoAccessAndFileRulesTest.pdf(1));
        String compare = TieServiceTest.attachment("compare.pdf", AlgoAccessAndFileRulesTest.pdf(1));
        String png = TieServiceTest.attachment("scan.png", AlgoAccessAndFileRulesTest.png());
        // Codes by stage: 40002 for a missing base file or plan number, 40008 for an unknown plan,
        // 40010 for a missing or unsupported file such as a png base, and 40011 once every check
        // passes.
        assertEquals(40002, code(service.createTdaTask("", compare, "TDA-S1", "6")));
        assertEquals(40002, code(service.createTdaTask(base, compare, "", "6")));
        assertEquals(40008, code(service.createTdaTask(base, compare, "TDA-NONE", "6")));
        assertEquals(40010, code(service.createTdaTask(base, "att/none.pdf", "TDA-S1", "6")));
        assertEquals(40010, code(service.createTdaTask(png, compare, "TDA-S1", "6")));
        assertEquals(40011, code(service.createTdaTask(base, compare, "TDA-S1", "6")));
        // A two-page docx base also passes the file checks and gets the same 40011.
        String docx = TieServiceTest.attachment("base.docx", AlgoAccessAndFileRulesTest.docx(2));
        assertEquals(40011, code(service.createTdaTask(docx, compare, "TDA-S1", "6")));
        // Refused creations write no task history for bill 6.
        assertTrue(QueryServiceHelper.query("cvp_tda_task_history", "id", new QFilter[]{new QFilter("billid", "=", "6")}).isEmpty());
    }

    @Test
    void queryTdaTaskResultReturnsStoredTaskDecryptedAndRefusesUnknownTask() {
        // The result is saved encrypted with CommonUtil, so the plain diff in the answer shows
        // that the query decrypts it.
        runner.exec("save cvp_tda_task_history {\"taskid\":\"8001\",\"taskstatus\":\"success\",\"progressinfo\":\"100\",\"planname\":\"合同比对\","
                + "\"basefile\":\"base.pdf\",\"billtdaresult\":\"" + CommonUtil.encryptString("{\"diffs\":[{\"type\":\"entityDiff\"}]}") + "\"}");
        JSONObject result = JSON.parseObject(service.queryTdaTaskResult("8001"));
        assertEquals(0, result.getIntValue("errorCode"));
        JSONObject task = result.getJSONObject("data");
        assertEquals("success", task.getString("status"));
        assertEquals("合同比对", task.getString("planName"));
        assertEquals("entityDiff", task.getJSONObject("result").getJSONArray("diffs").getJSONObject(0).getString("type"));
        // An unknown task id answers 40002.
        assertEquals(40002, code(service.queryTdaTaskResult("8999")));
    }
}
