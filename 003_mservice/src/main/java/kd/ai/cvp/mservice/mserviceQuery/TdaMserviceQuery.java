/*
 * Returns document-difference task results from TdaUtils.tdaQueryDataByDb and reports a fixed
 * Chinese label as its name.
 */
package kd.ai.cvp.mservice.mserviceQuery;

import kd.ai.cvp.utils.TdaUtils;

/**
 * @Description 文档差异分析：查询任务执行结果
 *
 */
public class TdaMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {

        return TdaUtils.tdaQueryDataByDb(taskId, 0L);
    }

    @Override
    public String getHandlerName() {
        return "文档差异分析";
    }
}
