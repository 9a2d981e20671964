/*
 * Drives the extraction page through the host runner and checks the JSON that each customtda
 * custom event sends back. reply picks the first control line from a command's output and parses
 * its payload, and saved returns the id a save prints last. history and awaitStatus query
 * cvp_ie_history by task id. awaitStatus polls because the status can change after close has
 * returned. The runner and the helpers are public so IeHistoryListPluginTest can reuse them.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.host.HostRunner;

/**
 * The extraction page driven through the host runner (licence refusal on open, custom events of
 * customtda, F7 callback, cancel on close).
 */
public class InfoExtractPluginTest {

    private static final String OPEN = "open cvp_ie_info kd.ai.cvp.plugin.ie.InfoExtractPlugin ";

    public final HostRunner runner = new HostRunner(System.out);

    /** The data the custom control got from this command. */
    public JSONObject reply(String command) {
        List<String> lines = runner.exec(command);
        // Tips or errors may come first; if no control line appears, the assertion error lists the
        // whole output.
        String line = lines.stream().filter(l -> l.startsWith("control customtda ")).findFirst().orElseThrow(() -> new AssertionError(lines));
        return JSON.parseObject(line.substring(line.indexOf(": ") + 2));
    }

    public String saved(String command) {
        String line = runner.exec(command).get(0);
        // The text after the last space is the new record's id.
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    static DynamicObject history(String taskId) {
        return QueryServiceHelper.queryOne("cvp_ie_history", "extractstatus,billieresult,updatedata,isupdate", new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    public static void awaitStatus(String entity, String field, String taskId, String status) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
        // reports the actual status.
        for (int i = 0; i < 100 && !status.equals(QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("taskid", "=", taskId)}).getString(field)); i++) {
            Thread.sleep(50);
        }
        assertEquals(status, QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("taskid", "=", taskId)}).getString(field));
    }

    @Test
    void pageShowsLicenceErrorOnOpenYetAnswersItsEvents() throws IOException {
        String planId = saved("save cvp_ie_mouldplan {\"number\":\"IE-PG1\",\"name\":\"页面方案\"}");
        saved("save cvp_ie_mouldplan {\"number\":\"IE-PG2\",\"name\":\"其他方案\"}");
        // Opening without a licence shows an error, yet the page still answers the events below.
        assertEquals(List.of("error: 请求失败，未获得视觉识别服务许可，请先购买。"),
                runner.exec(OPEN + "{\"ie_operate_type\":\"ie_create_task\",\"businessobject\":\"demo_bill\",\"billid\":\"5\",\"ie_plan_id\":" + planId + "}"));
        JSONObject init = reply("custom customtda init");
        assertEquals(List.of("ie_create_task", "5"), List.of(init.getString("operateType"), init.getString("billId")));
        assertTrue(init.getString("attUrl").endsWith("/attachment/upload.do"));
        assertEquals("IE-PG1", init.getJSONArray("plans").getJSONObject(0).getString("number"));
        // Only the plan named by ie_plan_id is listed, although two plans exist.
        assertEquals(1, init.getJSONArray("plans").size());

        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("page.png", "", new ByteArrayInputStream(AlgoAccessAndFileRulesTest.png())));
        JSONObject file = reply("custom customtda validExtractFile {\"url\":\"" + url + "\"}");
        assertEquals(0, file.getIntValue("errorCode"));
        assertEquals(1, file.getJSONObject("data").getIntValue("pageNum"));
        // An unknown url, a start without a plan and an unknown event each give 40002; a full
        // start is refused by the licence with 40004, and an unknown task id gives 31001.
        assertEquals(40002, reply("custom customtda validExtractFile {\"url\":\"att/none.png\"}").getIntValue("errorCode"));
        JSONObject refused = reply("custom customtda startExtract {\"url\":\"" + url + "\",\"planNumber\":\"IE-PG1\",\"targetPageNums\":\"1\"}");
        assertEquals(40004, refused.getIntValue("errorCode"));
        assertEquals(40002, reply("custom customtda startExtract {\"url\":\"" + url + "\"}").getIntValue("errorCode"));
        assertEquals(31001, reply("custom customtda polling {\"taskId\":\"404404\"}").getIntValue("errorCode"));
        assertEquals(40002, reply("custom customtda noSuchEvent").getIntValue("errorCode"));
        IFormView view = runner.view();
        // The refused start leaves no task id cached under this page's key.
        assertNull(view.getPageCache().get("tieTestTaskId_" + view.getPageId()));
    }

    @Test
    void showF7CachesPageKeysOpensListAndCallbackSendsRowName() {
        String pk = saved("save bd_currency {\"number\":\"CNY\",\"name\":\"人民币\"}");
        runner.exec(OPEN + "{\"ie_operate_type\":\"ie_create_task\"}");
        IFormView view = runner.view();
        assertEquals(List.of("showForm bos_listf7 {} callback=showF7ActionId"),
                runner.exec("custom customtda showF7 {\"billFormId\":\"bd_currency\",\"key\":\"currency\"}"));
        // showF7 caches the form id and the return entity under the page id before opening the
        // list, and the close callback reads them back.
        assertEquals("bd_currency", view.getPageCache().get(view.getPageId() + "_billFormId"));
        assertEquals("currency", JSON.parseObject(view.getPageCache().get(view.getPageId() + "_returnEntity")).getString("key"));
        // Closing the list with the row's pk sends back the cached key together with the row's
        // name.
        JSONObject back = reply("closed showF7ActionId [" + pk + "]");
        assertEquals(List.of("currency", "人民币"), List.of(back.getString("key"), back.getString("value")));
        assertEquals(40002, reply("custom customtda showF7 {\"key\":\"currency\"}").getIntValue("errorCode"));
    }

    @Test
    void cancelAndSaveEventsUpdateTheHistoryRowEncrypted() {
        saved("save cvp_ie_history {\"taskid\":\"7401\",\"extractstatus\":\"running\"}");
        saved("save cvp_ie_history {\"taskid\":\"7402\",\"extractstatus\":\"success\",\"billieresult\":\"" + CommonUtil.encryptString("{\"amount\":\"1\"}") + "\"}");
        runner.exec(OPEN + "{\"ie_operate_type\":\"ie_create_task\"}");
        assertEquals("cancel", reply("custom customtda cancelExtract {\"taskId\":\"7401\"}").getJSONObject("data").getString("status"));
        assertEquals("cancel", history("7401").getString("extractstatus"));
        // A finished task cannot be cancelled and gives 40007.
        assertEquals(40007, reply("custom customtda cancelExtract {\"taskId\":\"7402\"}").getIntValue("errorCode"));

        JSONObject saved = reply("custom customtda saveExtractInfo {\"taskId\":\"7402\",\"data\":{\"amount\":\"2\"}}");
        assertEquals("2", saved.getJSONObject("data").getJSONObject("data").getString("amount"));
        DynamicObject row = history("7402");
        assertTrue(row.getBoolean("isupdate"));
        // The edit is stored encrypted in updatedata with isupdate set, while the original
        // billieresult stays as it was.
        assertTrue(row.getString("updatedata").startsWith("d@f*g:SGVsbG8"));
        assertEquals("{\"amount\":\"1\"}", CommonUtil.decryptString(row.getString("billieresult")));
        // Polling then returns the edited data rather than the original; saving for an unknown
        // task gives 31001.
        assertEquals("2", reply("custom customtda polling {\"taskId\":\"7402\"}").getJSONObject("data").getJSONObject("data").getString("amount"));
        assertEquals(31001, reply("custom customtda saveExtractInfo {\"taskId\":\"7499\",\"data\":{}}").getIntValue("errorCode"));
    }

    @Test
    void closingTestPageCancelsOnlyItsCachedTask() throws InterruptedException {
        saved("save cvp_ie_history {\"taskid\":\"7301\",\"extractstatus\":\"running\"}");
        saved("save cvp_ie_history {\"taskid\":\"7302\",\"extractstatus\":\"running\"}");
        runner.exec(OPEN + "{\"ie_operate_type\":\"testinfoextract\"}");
        IFormView view = runner.view();
        // Only the task cached under tieTestTaskId_ plus the page id is cancelled on close; 7302
        // stays running, even after a second page closes with nothing cached.
        view.getPageCache().put("tieTestTaskId_" + view.getPageId(), "7301");
        assertEquals(List.of("close"), runner.exec("close"));
        awaitStatus("cvp_ie_history", "extractstatus", "7301", "cancel");
        runner.exec(OPEN + "{\"ie_operate_type\":\"testinfoextract\"}");
        assertEquals(List.of("close"), runner.exec("close"));
        assertEquals("running", history("7302").getString("extractstatus"));
    }
}
