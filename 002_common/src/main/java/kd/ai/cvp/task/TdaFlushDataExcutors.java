/*
 * Starts background polling of running comparison tasks by reusing the extraction pull loop with
 * comparison fields and endpoint.
 */
package kd.ai.cvp.task;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;

/**
 * 差异比对任务状态刷新：后台轮询运行中的比对任务，存状态、进度及加密后的结果
 */
public class TdaFlushDataExcutors {

    /**
     * Separate from the extraction flag, so one comparison loop and one extraction loop can run at
     * once.
     */
    private static final AtomicBoolean FLUSHING = new AtomicBoolean(false);

    public static void excuteTask(RequestContext rc) {
        TiePullResultService.pullInBackground(FLUSHING, rc.getTraceId(), TdaUtils.ENTITY_TDA_TASK, TdaUtils.FIELD_STATUS,
                TdaUtils.FIELD_RESULT, TdaUtils.API_QUERY_TDA_TASK);
    }
}
