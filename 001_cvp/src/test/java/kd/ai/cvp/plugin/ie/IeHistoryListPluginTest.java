/*
 * Reuses InfoExtractPluginTest's runner and helpers to drive the history list. getdetail on a
 * cancelled row or an unknown id gives a tip, while on a finished row it shows cvp_ie_info in
 * ie_show_task mode with the row id. That form is then opened with exactly those parameters, and
 * its init reply must carry the row's task id, status, file name and decrypted result.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.CommonUtil;

/**
 * The history list's getdetail opens the extraction page in ie_show_task mode, whose init shows the row.
 */
class IeHistoryListPluginTest {

    private final InfoExtractPluginTest page = new InfoExtractPluginTest();

    @Test
    void getdetailOpensShowTaskPageAndRefusesCancelledRow() {
        // The result is saved encrypted with CommonUtil; init must return it decrypted as a JSON
        // object.
        String done = page.saved("save cvp_ie_history {\"taskid\":\"7501\",\"extractstatus\":\"success\",\"billdoc\":\"a.png\",\"billieresult\":\""
                + CommonUtil.encryptString("{\"amount\":\"9\"}") + "\"}");
        String cancelled = page.saved("save cvp_ie_history {\"taskid\":\"7502\",\"extractstatus\":\"cancel\"}");
        exec("open cvp_ie_history kd.ai.cvp.plugin.ie.IeHistoryListPlugin");
        assertEquals(List.of("tip: 无法查看已取消的任务。"), exec("operate getdetail " + cancelled));
        assertEquals(List.of("tip: 查询失败，记录可能已经被删除。"), exec("operate getdetail 987654321"));
        List<String> shown = exec("operate getdetail " + done);
        assertEquals(1, shown.size());
        assertEquals(JSON.parseObject("{\"ie_operate_type\":\"ie_show_task\",\"id\":" + done + "}"),
                JSON.parseObject(shown.get(0).substring("showForm cvp_ie_info ".length())));

        exec("open cvp_ie_info kd.ai.cvp.plugin.ie.InfoExtractPlugin " + shown.get(0).substring("showForm cvp_ie_info ".length()));
        JSONObject task = page.reply("custom customtda init").getJSONObject("task");
        assertEquals(List.of("7501", "success", "a.png"), List.of(task.getString("taskId"), task.getString("status"), task.getString("fileName")));
        assertEquals("9", task.getJSONObject("data").getString("amount"));
    }

    private List<String> exec(String command) {
        return page.runner.exec(command);
    }
}
