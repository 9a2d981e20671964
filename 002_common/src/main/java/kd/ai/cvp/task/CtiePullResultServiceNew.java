/*
 * Polls the algorithm service for running complex-document extraction tasks and writes the results
 * back to their history records. executeQuery starts at most one background poller, guarded by the
 * shared RUNNING flag. pull repeatedly loads every running record, hands each to pullTask and
 * sleeps, stopping when none remain or the deadline passes. pullTask stores status, progress and,
 * when present, layout and page data, then saves the record, so a task drops out once the service
 * reports a status other than running.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 复杂文档提取结果拉取：后台逐个查询运行中的 cvp_ctie_history 任务（表单参数 taskId），
 * 保存状态、进度、版面数据与页面信息；同一时间只有一个拉取在运行，无运行中任务或超时后结束。
 * 算法服务返回 {errorCode, description, data:{taskId, status, progress, layoutData[], pageInfo[]}}。
 */
public class CtiePullResultServiceNew {

    private static final Log log = LogFactory.getLog(CtiePullResultServiceNew.class);

    private static final String ENTITY = IeCommon.ComplexDocExtract.FORMID_CTIE_HISTORY;

    /**
     * Shared by every caller in the JVM and true while a poller owns the work. compareAndSet
     * guards both the start and the restart, so only one thread polls at a time.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * 两轮拉取的间隔、单次拉取的最长时间（毫秒）
     */
    private static final long PULL_INTERVAL = 3000L;
    /**
     * 30 minutes. With the 3-second pause, a poller makes at most about 600 rounds before
     * stopping, even if tasks are still running.
     */
    private static final long MAX_PULL_TIME = 30 * 60 * 1000L;

    /**
     * 创建任务的文件上传与拉取并行，新任务在此时间（毫秒）内查询报错时仍视为运行中
     */
    private static final long CREATE_GRACE_TIME = 60 * 1000L;

    private CtiePullResultServiceNew() {
    }

    public static void executeQuery(RequestContext rc) {
        // Only the caller that flips RUNNING from false to true starts a thread. Calls made while
        // a poller is active return at once and are not queued.
        if (RUNNING.compareAndSet(false, true)) {
            // Read on the calling thread and captured by the lambda, so every background query
            // carries the same trace id.
            String traceId = rc.getTraceId();
            ThreadUtils.get().execute(() -> pull(traceId));
        }
    }

    private static void pull(String traceId) {
        // The deadline is fixed once per pull call, so a restart in the outer loop keeps the
        // original deadline rather than getting a fresh 30 minutes.
        long end = System.currentTimeMillis() + MAX_PULL_TIME;
        boolean idle;
        do {
            // Reset on each pass, so an exception or interruption ends the outer loop instead of
            // restarting it.
            idle = false;
            try {
                DynamicObject[] tasks;
                // Loads before checking the time, so tasks always holds the latest load when the
                // loop exits. Each round reloads, which drops finished tasks and picks up newly
                // created ones.
                while ((tasks = loadRunningTasks()).length > 0 && System.currentTimeMillis() < end) {
                    for (DynamicObject task : tasks) {
                        pullTask(task, traceId);
                    }
                    // Pause between rounds. An interrupt here jumps to the InterruptedException
                    // handler with idle still false, which ends polling.
                    Thread.sleep(PULL_INTERVAL);
                }
                // Idle only when the loop ended because nothing was running. Ending by deadline
                // leaves idle false, so no restart happens.
                idle = tasks.length == 0;
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the pool thread after abandoning the pull.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure, such as a load error, is logged and ends this poller; a later
                // executeQuery call can start a new one.
                log.error("复杂文档提取结果拉取异常", e);
            } finally {
                // Cleared on every exit path, including exceptions, so a failed poller does not
                // block later starts.
                RUNNING.set(false);
            }
            // 拉取将结束时新建的任务，其启动请求因本次拉取仍在运行而被忽略，故再查一次
        } while (idle && loadRunningTasks().length > 0 && RUNNING.compareAndSet(false, true));
    }

    private static DynamicObject[] loadRunningTasks() {
        // Loads only the fields pullTask reads or writes, restricted to records whose
        // extractstatus equals the running constant. Records moved to any other status are not
        // polled again.
        return BusinessDataServiceHelper.load(ENTITY, "id,taskid,extractstatus,progressinfo,createtime,layoutdata_tag,pageinfo_tag",
                new QFilter[]{new QFilter("extractstatus", "=", IeCommon.ComplexDocExtract.TASK_TYPE_RUNNING)});
    }

    private static void pullTask(DynamicObject task, String traceId) {
        String taskId = task.getString("taskid");
        JSONObject result;
        try {
            // The task id is sent as a single UTF-8 url-encoded form parameter.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    Collections.singletonList(new BasicNameValuePair(IeCommon.InfoExtract.PARAM_TASKID, taskId)), StandardCharsets.UTF_8);
            // Parsing happens inside the try, so a malformed body is handled like a failed
            // request: logged and retried next round.
            result = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(IeCommon.ComplexDocExtract.API_URL_LLM_QUERY_TASK, entity, traceId));
        } catch (Exception e) {
            // 请求失败下一轮重试
            log.error("查询复杂文档提取结果失败，taskId:" + taskId, e);
            return;
        }
        // Any non-zero errorCode counts as failure. A missing errorCode reads as 0 and is treated
        // as success.
        if (result.getIntValue("errorCode") != 0) {
            // createtime must be epoch milliseconds for this comparison. For example, an error on
            // a task created 20 s ago is skipped and retried next round, while the same error at
            // 60 s or later marks the task failed with the service's description.
            if (System.currentTimeMillis() - task.getLong("createtime") < CREATE_GRACE_TIME) {
                return;
            }
            // Setting a non-running status removes the task from later loads, which ends its
            // polling.
            task.set("extractstatus", IeCommon.ComplexDocExtract.TASK_TYPE_ERROR);
            task.set("progressinfo", result.getString("description"));
        } else {
            JSONObject data = result.getJSONObject("data");
            // The service's status string is stored as-is, and the task keeps being polled while
            // it equals the running constant.
            task.set("extractstatus", data.getString("status"));
            task.set("progressinfo", data.getString("progress"));
            // Overwritten only when present, so a response without these arrays keeps the data
            // saved in earlier rounds.
            if (data.get("layoutData") != null) {
                task.set("layoutdata_tag", JSON.toJSONString(data.get("layoutData")));
            }
            if (data.get("pageInfo") != null) {
                task.set("pageinfo_tag", JSON.toJSONString(data.get("pageInfo")));
            }
        }
        // Saves one record per call, so each task's update is kept even if a later task in the
        // same round throws.
        SaveServiceHelper.update(new DynamicObject[]{task});
        log.info(String.format("复杂文档提取任务%s，状态：%s", taskId, task.getString("extractstatus")));
    }
}
