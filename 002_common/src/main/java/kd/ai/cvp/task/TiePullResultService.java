/*
 * Polls the algorithm service for tasks still marked running and writes status, progress and the
 * encrypted result back to their records. A caller passes a flag, an entity, field names and an
 * endpoint, and the flag admits at most one loop per flag. The loop repeats a single pull every
 * three seconds until no running records remain or a pull throws. Each pull sends all running ids
 * in one request, matches reply items back by task id, and settles the usage count for any task
 * that has left the running state. Extraction uses this class's own flag; TdaFlushDataExcutors
 * passes its own for comparison.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.IeCommon.InfoExtract;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 信息提取结果拉取：后台轮询运行中的任务，存状态、进度及加密后的结果，直到没有运行中的任务
 */
public class TiePullResultService {

    private static final Log logger = LogFactory.getLog(TiePullResultService.class);

    /**
     * Static, so shared by every extraction trigger in the process; true while a loop is active.
     */
    private static final AtomicBoolean PULLING = new AtomicBoolean(false);

    /**
     * A round that still finds running records waits 3 s before querying again.
     */
    private static final long INTERVAL_MILLIS = 3000L;

    public static void syncPullTieResult(RequestContext rc) {
        pullInBackground(PULLING, rc.getTraceId(), InfoExtract.ENTITY_KEY_HISTORY_TASK, InfoExtract.BILL_STATUS,
                InfoExtract.FIELD_EXTRACT_RESULT, InfoExtract.API_QUERY_EXTRACT_TASK);
    }

    /**
     * 同一类任务只有一个后台拉取；某一轮失败即停止，下次触发再拉取
     */
    static void pullInBackground(AtomicBoolean pulling, String traceId, String entity, String statusField, String resultField, String apiPath) {
        // compareAndSet lets exactly one caller move the flag from false to true; the others
        // return at once, and the active loop picks up their records because each round reloads
        // all running records.
        if (!pulling.compareAndSet(false, true)) {
            return;
        }
        ThreadUtils.get().execute(() -> {
            try {
                // The loop ends when pullOnce returns false because no running records are left,
                // or when it throws.
                while (pullOnce(traceId, entity, statusField, resultField, apiPath)) {
                    Thread.sleep(INTERVAL_MILLIS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status on the pool thread instead of swallowing it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("任务结果拉取异常：{}", entity, e);
            } finally {
                // Cleared in finally, so a failed or interrupted loop does not stop a later
                // trigger from starting a new one.
                pulling.set(false);
            }
        });
    }

    /**
     * 拉取一轮，返回是否还有运行中的任务。算法返回 data 为 [{taskId, status, progress, result}]
     */
    private static boolean pullOnce(String traceId, String entity, String statusField, String resultField, String apiPath) throws Exception {
        // Only records whose status equals the running value are loaded, so records already
        // cancelled or finished drop out of polling.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(entity, "id,taskid,progressinfo," + statusField + "," + resultField,
                new QFilter[]{new QFilter(statusField, "=", InfoExtract.TASK_TYPE_RUNNING)});
        if (tasks == null || tasks.length == 0) {
            return false;
        }
        // Keyed by task id so reply items can be matched back; the ids go as one comma-joined form
        // value, e.g. tasks 11 and 12 give "11,12" in HashMap key order.
        Map<String, DynamicObject> taskMap = new HashMap<>();
        for (DynamicObject task : tasks) {
            taskMap.put(task.getString(InfoExtract.BILL_TASK_ID), task);
        }
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair(
                InfoExtract.QUERY_EXTRACT_RESULT_PARMA_TASKID, String.join(",", taskMap.keySet()))), StandardCharsets.UTF_8);
        AlgoResultData resultData = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(apiPath, formEntity, traceId), AlgoResultData.class);
        // A failed query throws, which ends the background loop in pullInBackground.
        if (resultData == null || resultData.getErrorCode() != ResCode.OK) {
            throw new KDBizException(new ErrorCode(String.valueOf(ResCode.ERROR), resultData == null ? "empty response" : resultData.getDescription()));
        }
        // data is re-parsed from its string form as an array; a null data counts as no items.
        JSONArray items = resultData.getData() == null ? new JSONArray() : JSON.parseArray(resultData.getData().toString());
        List<DynamicObject> changed = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            DynamicObject task = taskMap.get(item.getString("taskId"));
            // Items whose id was not loaded this round are ignored.
            if (task == null) {
                continue;
            }
            String status = item.getString("status");
            task.set(statusField, status);
            task.set(InfoExtract.BILL_PROGRESS, item.getString("progress"));
            // The result is stored encrypted by CommonUtil.encryptString; when the item has no
            // result, the previously stored value is kept.
            if (item.get("result") != null) {
                task.set(resultField, CommonUtil.encryptString(JSON.toJSONString(item.get("result"))));
            }
            // Any status other than running counts as finished; the first argument is true only
            // when the status equals the success value.
            if (!InfoExtract.TASK_TYPE_RUNNING.equals(status)) {
                // 任务结束，按结果核销许可
                LicenseUtils.ensureCallNumToAlgoAsync(InfoExtract.TASK_TYPE_SUCCESS.equals(status), item.getString("taskId"), SourceTypeEnum.INFOEXTRACT);
            }
            changed.add(task);
        }
        // Every matched item is saved, finished or not, so progress persists; true is returned
        // even when nothing matched, so the loop continues while running records exist.
        SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        return true;
    }
}
