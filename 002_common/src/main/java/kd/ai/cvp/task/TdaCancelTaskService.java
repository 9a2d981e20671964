/*
 * Cancels a running information-extraction or document-comparison task. It loads the task record
 * by task id and checks that its status is running. It then posts the id to the matching algorithm
 * cancel endpoint, marks the record cancelled and saves it. The enum type chooses both the entity
 * and status field to read and the endpoint to call, so the local record and the remote call
 * concern the same kind of task. The async entry captures only the trace id on the caller thread
 * and runs the same cancel on the shared pool.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon.InfoExtract;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
 * 取消信息提取、差异比对任务：算法服务取消后将任务记录标为 cancel
 */
public class TdaCancelTaskService {

    private static final Log logger = LogFactory.getLog(TdaCancelTaskService.class);

    private static final String APPID = "ai-cvp-common";

    private static final String API_CANCEL_TIE_TASK = "/vrsp/tie/cancelTask";

    private static final String API_CANCEL_TDA_TASK = "/vrsp/tda/cancelTask";

    /**
     * 后台取消（如关闭测试页面时），任务id为空时不处理
     */
    public static void asyncCancelTdaTask(RequestContext rc, String taskId, VisualTypeEnum type) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        // Only the trace id string is captured for the worker; the request context itself is not
        // handed to the pool thread.
        String traceId = rc.getTraceId();
        ThreadUtils.get().execute(() -> {
            try {
                cancelTask(taskId, type, traceId);
            } catch (Exception e) {
                logger.error("后台取消任务失败，taskId:{}", taskId, e);
            }
        });
    }

    /**
     * 只取消运行中的任务；算法服务答复已取消（30008）同样视为取消成功
     */
    public static void cancelTask(String taskId, VisualTypeEnum type, String traceId) throws Exception {
        // Any type other than INFO_EXTRACT is treated as a comparison task and uses TdaUtils'
        // entity and status field.
        boolean tie = type == VisualTypeEnum.INFO_EXTRACT;
        String statusField = tie ? InfoExtract.BILL_STATUS : TdaUtils.FIELD_STATUS;
        // An empty id skips the query and falls into the same error as a missing record; both
        // entities are filtered by the InfoExtract task-id field.
        DynamicObject task = StringUtils.isEmpty(taskId) ? null : BusinessDataServiceHelper.loadSingle(
                tie ? InfoExtract.ENTITY_KEY_HISTORY_TASK : TdaUtils.ENTITY_TDA_TASK, new QFilter[]{new QFilter(InfoExtract.BILL_TASK_ID, "=", taskId)});
        if (task == null || !InfoExtract.TASK_TYPE_RUNNING.equals(task.getString(statusField))) {
            throw new KDBizException(new ErrorCode(String.valueOf(ResCode.TDA_CANCEL_TASK_ERROR),
                    ResManager.loadKDString("任务不存在或已结束，无法取消。", "TdaCancelTaskService_001", APPID)));
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair(InfoExtract.PARAM_TASKID, taskId)),
                StandardCharsets.UTF_8);
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(tie ? API_CANCEL_TIE_TASK : API_CANCEL_TDA_TASK, entity, traceId);
        AlgoResultData result = JSON.parseObject(resultStr, AlgoResultData.class);
        // Because && binds tighter than ||, this reads: no parsable body, or a code that is
        // neither OK nor already-cancelled; such replies throw with the service description or a
        // generic message.
        if (result == null || result.getErrorCode() != ResCode.OK && result.getErrorCode() != ResCode.DOC_DIF_CANCELED_ERROR) {
            throw new KDBizException(new ErrorCode(String.valueOf(ResCode.TDA_CANCEL_TASK_ERROR), result == null || StringUtils.isEmpty(result.getDescription())
                    ? ResManager.loadKDString("取消任务失败，请联系管理员处理。", "TdaCancelTaskService_002", APPID) : result.getDescription()));
        }
        // The local status changes only after the remote cancel is accepted, so a failed call
        // leaves the record running and still polled by TiePullResultService.
        task.set(statusField, InfoExtract.TASK_TYPE_CANCEL);
        SaveServiceHelper.update(new DynamicObject[]{task});
        logger.info("任务已取消，taskId:{}", taskId);
        // 取消的任务不计用量
        LicenseUtils.ensureCallNumToAlgoAsync(false, taskId, SourceTypeEnum.INFOEXTRACT);
    }
}
