/*
 * Exercises the document services of OcrServiceImpl on the stub host: variable extraction, the
 * contract red-clause check, complex document extraction, and its query. Fixtures are uploaded to
 * the attachment service or the temp file cache, and extraction history rows are saved directly.
 * Each answer is parsed as JSON and checked for its error code and a fragment of its description.
 * The query test first creates a task on the algorithm endpoint. It then saves running rows and
 * polls their stored status until the background pull has moved them out of running.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.host.HostRunner;

/**
 * extractVariablesSite, getContractRedClauseAlter, complexDocExtract /
 * complexDocExtractForOpanAPI / queryComplexDocExtractInfo and the background result pull.
 */
public class DocumentServiceTest {

    /**
     * Built with each test instance, writing host output to standard output.
     */
    public final HostRunner runner = new HostRunner(System.out);

    private final OcrServiceImpl service = new OcrServiceImpl();

    /**
     * Uploads the bytes with the path as both name and path, and returns the string the attachment
     * service gives back. The service methods take that string as their file argument.
     */
    static String attachment(String path, byte[] bytes) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path, new ByteArrayInputStream(bytes)));
    }

    /**
     * Passes only when errorCode equals code and description contains text. The raw JSON is the
     * failure message, so a mismatch shows the whole answer.
     */
    static void assertAnswer(String json, int code, String text) {
        JSONObject r = JSON.parseObject(json);
        assertEquals(code, r.getIntValue("errorCode"), json);
        assertTrue(r.getString("description").contains(text), json);
    }

    /**
     * Saves one cvp_ctie_history row with progress fixed at 50% and createtime 0, and returns its
     * generated key. taskId must parse as a long.
     */
    public static long ctieRow(String taskId, String status, String layout) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        row.set("taskid", Long.parseLong(taskId));
        row.set("extractstatus", status);
        row.set("progressinfo", "50%");
        row.set("layoutdata_tag", layout);
        row.set("createtime", 0L);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    /**
     * Counts invoke records logged against cvp_ctie_history with one status, so a test can compare
     * the count before and after a call.
     */
    static int records(String status) {
        return QueryServiceHelper.query("cvp_api_invoke_info", "id",
                new QFilter[]{new QFilter("callobjectid", "=", "cvp_ctie_history").and("status", "=", status)}).size();
    }

    @Test
    public void extractVariablesSiteChecksJsonThenTheLicence() {
        // Checks run in order: empty input, then input that is not JSON. Only well-formed JSON
        // reaches the licence check, which answers 40004.
        assertAnswer(service.extractVariablesSite(""), 40002, "必要参数为空");
        assertAnswer(service.extractVariablesSite("words: none"), 40002, "参数格式不正确");
        assertAnswer(service.extractVariablesSite("{\"words\":[\"甲方\"]}"), 40004, "许可");
    }

    @Test
    public void redClauseChecksTheAttachmentThenReadsTheDocx() throws Exception {
        String terms = "[{\"term\":\"付款期限\"}]";
        String url = attachment("contract/red.docx", AlgoAccessAndFileRulesTest.docx(0));
        // This file has a .docx name but PDF bytes, so it exists yet is rejected by the content
        // check with 40002.
        String fake = attachment("contract/fake.docx", AlgoAccessAndFileRulesTest.pdf(1));
        // A path that was never uploaded answers 40000 before the terms are read.
        assertAnswer(service.getContractRedClauseAlter("contract/none.docx", terms), 40000, "文件不存在");
        assertAnswer(service.getContractRedClauseAlter(fake, terms), 40002, "docx");
        // An empty terms array counts as a missing parameter.
        assertAnswer(service.getContractRedClauseAlter(url, "[]"), 40000, "必要参数为空");
        assertAnswer(service.getContractRedClauseAlter(url, terms), 40004, "许可");
    }

    @Test
    public void complexDocExtractCountsPagesThenMeetsTheLicence() throws Exception {
        String pdf = attachment("docs/two.pdf", AlgoAccessAndFileRulesTest.pdf(2));
        int before = records("N");
        // A valid two-page PDF passes the file checks and fails on the licence. The refusal still
        // adds one invoke record with status N.
        assertAnswer(service.complexDocExtract(null, pdf, true, false, null), 40002, "许可校验不通过");
        assertEquals(before + 1, records("N"));
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("x", AlgoAccessAndFileRulesTest.png(), 60);
        int beforeOpen = records("O");
        // The open API variant reads the temp cache URL and records under status O instead.
        assertAnswer(service.complexDocExtractForOpanAPI(temp, true, true), 40002, "许可校验不通过");
        assertEquals(beforeOpen + 1, records("O"));
        // A missing file and an unsupported type answer the same 40002 as the licence refusal and
        // differ only in description.
        assertAnswer(service.complexDocExtract(null, "docs/none.pdf", true, false, null), 40002, "不存在");
        String text = attachment("docs/note.txt", "plain".getBytes(StandardCharsets.UTF_8));
        assertAnswer(service.complexDocExtract(null, text, true, false, null), 40002, "文件类型不支持");
        // A bizTaskId that is not numeric is rejected with a message naming that parameter.
        assertAnswer(service.complexDocExtract("12a", pdf, true, false, null), 40002, "bizTaskId");
    }

    @Test
    public void queryAnswersStoredRowsAndThePullFillsRunningOnes() throws Exception {
        // Both an empty id and an id with no history row answer that the task does not exist.
        assertAnswer(service.queryComplexDocExtractInfo(""), 40002, "任务不存在");
        assertAnswer(service.queryComplexDocExtractInfo("424242"), 40002, "任务不存在");
        ctieRow("5001", "success", "[{\"pageNum\":1,\"text\":\"甲方\"}]");
        // A stored success row is answered straight from the table: progress comes from
        // progressinfo, and layoutData is parsed from layoutdata_tag.
        JSONObject data = JSON.parseObject(service.queryComplexDocExtractInfo("5001")).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals("50%", data.getString("progress"));
        assertEquals("甲方", data.getJSONArray("layoutData").getJSONObject(0).getString("text"));
        // 算法服务已有任务5002（由创建请求得知），没有任务5003
        MultipartEntityBuilder create = MultipartEntityBuilder.create().addTextBody("taskId", "5002")
                .addTextBody("targetPageNums", "1,2").addBinaryBody("file", AlgoAccessAndFileRulesTest.pdf(2),
                        ContentType.MULTIPART_FORM_DATA, "two.pdf");
        // Registers task 5002 with the algorithm endpoint so the pull has a result to fetch; 5003
        // is never registered.
        OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", create.build());
        ctieRow("5002", "running", "");
        ctieRow("5003", "running", "");
        // Querying a running task starts the pull. The loop below waits at most 100 × 100 ms = 10
        // s for both rows to leave running.
        service.queryComplexDocExtractInfo("5002");
        for (int i = 0; i < 100 && ("running".equals(status("5002")) || "running".equals(status("5003"))); i++) {
            Thread.sleep(100);
        }
        // After the pull, 5002 holds two pages of layout and page info, matching targetPageNums
        // 1,2. 5003, which the endpoint does not know, is marked error.
        data = JSON.parseObject(service.queryComplexDocExtractInfo("5002")).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals(2, data.getJSONArray("layoutData").size());
        assertEquals(2, data.getJSONArray("pageInfo").size());
        assertEquals("error", status("5003"));
    }

    /**
     * Reads extractstatus of the history row for taskId; used by the polling loop and the final
     * check.
     */
    static String status(String taskId) {
        return QueryServiceHelper.queryOne("cvp_ctie_history", "extractstatus", new QFilter[]{new QFilter("taskid", "=", taskId)})
                .getString("extractstatus");
    }
}
