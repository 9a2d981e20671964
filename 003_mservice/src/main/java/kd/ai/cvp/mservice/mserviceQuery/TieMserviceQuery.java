package kd.ai.cvp.mservice.mserviceQuery;

import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.utils.IeUtils;

/**
 * @Description 文档信息提取：查询任务执行结果
 *
 */
public class TieMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {

        // An unknown task makes queryTieBillResult throw KDBizException (31001), so it never returns null.
        TieExtractData tietask = IeUtils.queryTieBillResult(taskId);
        // Wraps the task's id, status and progress together with the full extraction data.
        return new TieViewResult(tietask.getTaskId(), tietask.getStatus(), tietask.getProgress(), tietask);
    }

    @Override
    public String getHandlerName() {
        return "文档信息提取";
    }
}
