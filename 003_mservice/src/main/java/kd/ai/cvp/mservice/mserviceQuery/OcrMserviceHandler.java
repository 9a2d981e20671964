/*
 * Contract for looking up a task's result by id, plus a handler name.
 */
package kd.ai.cvp.mservice.mserviceQuery;

/**
 * @Description 查询任务执行结果的处理接口
 *
 */
public interface OcrMserviceHandler {

    Object queryTaskResult(String taskId);

    String getHandlerName();

}
