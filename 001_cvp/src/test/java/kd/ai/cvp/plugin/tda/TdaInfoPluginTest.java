/*
 * Drives the comparison page through the host runner owned by an InfoExtractPluginTest instance,
 * sending text commands and checking the replies and stored rows. One test opens the page with
 * test-task parameters and expects a single licence error line. It then fires customtda events,
 * checks the error code each one returns, and checks that no task id was cached. The other test
 * seeds task-history rows, cancels one through the event and another by closing the page, then
 * waits for that row's status to change.
 */
package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.cvp.plugin.ie.InfoExtractPluginTest;
import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * The comparison page driven through the host runner (licence refusal on open, no init, custom
 * events of customtda, cancel on close).
 */
class TdaInfoPluginTest {

    /**
     * Command prefix; the trailing space lets callers append a JSON parameter string directly.
     */
    private static final String OPEN = "open cvp_tda_info kd.ai.cvp.plugin.tda.TdaInfoPlugin ";

    /**
     * Reused for its runner and its saved and reply helpers, so both tests run against that
     * object's host runner.
     */
    private final InfoExtractPluginTest page = new InfoExtractPluginTest();

    /**
     * Uploads a one-page PDF built by AlgoAccessAndFileRulesTest to the attachment file service
     * and returns the path the upload gives back, for use as baseUrl or compareUrl.
     */
    private static String pdf(String name) throws IOException {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "", new ByteArrayInputStream(AlgoAccessAndFileRulesTest.pdf(1))));
    }

    /**
     * Sends one command and reads errorCode from the JSON reply as an int.
     */
    private int code(String command) {
        return page.reply(command).getIntValue("errorCode");
    }

    @Test
    void pageShowsLicenceErrorAndNoInitYetAnswersItsEvents() throws IOException {
        // The saved plan's id is spliced into the open parameters unquoted, as tda_plan_id.
        String planId = page.saved("save cvp_tda_plan {\"number\":\"TDA-PG1\",\"name\":\"页面比对\"}");
        // Opening the page answers with exactly one line, the licence refusal.
        assertEquals(List.of("error: 请求失败，未获得视觉识别服务许可，请先购买。"), page.runner.exec(OPEN
                + "{\"tda_operate_type\":\"tda_test_task\",\"tda_plan_id\":" + planId + ",\"billid\":\"3\",\"baseFile\":\"{}\",\"compareFile\":\"{}\"}"));
        String base = pdf("base.pdf");
        String compare = pdf("compare.pdf");
        // With both URLs the start event answers 40011, and with compareUrl left out it answers
        // 40010, so the two cases differ only by that field.
        assertEquals(40011, code("custom customtda startTask {\"baseUrl\":\"" + base + "\",\"compareUrl\":\"" + compare + "\"}"));
        assertEquals(40010, code("custom customtda startTask {\"baseUrl\":\"" + base + "\"}"));
        // A polling event and an unknown event name both answer 40002.
        assertEquals(40002, code("custom customtda polling {\"taskId\":\"8404\"}"));
        assertEquals(40002, code("custom customtda noSuchEvent"));
        IFormView view = page.runner.view();
        // After these events nothing is cached under tdaTestTaskId_ plus the page id.
        assertNull(view.getPageCache().get("tdaTestTaskId_" + view.getPageId()));
        // Reopening with only tda_operate_type and no plan id makes the same startTask call answer
        // 40008.
        page.runner.exec(OPEN + "{\"tda_operate_type\":\"tda_test_task\"}");
        assertEquals(40008, code("custom customtda startTask {\"baseUrl\":\"" + base + "\",\"compareUrl\":\"" + compare + "\"}"));
    }

    @Test
    void cancelTaskAndClosingTestPageCancelRunningTasks() throws InterruptedException {
        // Two rows are running and 8103 is already success, so cancelling 8103 can be checked to
        // answer 40007.
        page.saved("save cvp_tda_task_history {\"taskid\":\"8101\",\"taskstatus\":\"running\"}");
        page.saved("save cvp_tda_task_history {\"taskid\":\"8102\",\"taskstatus\":\"running\"}");
        page.saved("save cvp_tda_task_history {\"taskid\":\"8103\",\"taskstatus\":\"success\"}");
        page.runner.exec(OPEN + "{\"tda_operate_type\":\"tda_test_task\"}");
        // Cancelling a running task answers with data.status set to cancel.
        assertEquals("cancel", page.reply("custom customtda cancelTask {\"taskId\":\"8101\"}").getJSONObject("data").getString("status"));
        assertEquals(40007, code("custom customtda cancelTask {\"taskId\":\"8103\"}"));
        IFormView view = page.runner.view();
        // Putting 8102 under this page's cache key marks it as the page's test task, so closing
        // the page is expected to cancel it.
        view.getPageCache().put("tdaTestTaskId_" + view.getPageId(), "8102");
        // The close command outputs a single close line.
        assertEquals(List.of("close"), page.runner.exec("close"));
        // Polls until the 8102 history row reads cancel; the test method declares
        // InterruptedException for this wait.
        InfoExtractPluginTest.awaitStatus("cvp_tda_task_history", "taskstatus", "8102", "cancel");
    }
}
