package kd.ai.cvp.mservice;

import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;

/**
 * Every operation returns its result as a plain String.
 */
public interface OcrService {
    /**
     * @param businessObject 业务对象标识
     * @param templateNumber 模板编码
     * @param imageData      图片Base64
     * @return 识别后的文本
     */
    String distinguishOcrImage(String businessObject, String templateNumber,
                               String imageData);
    /*
    * 支持多图片的识别
    * **/
    String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum);

    /**
     * 验证许可证是否存在
     */
    boolean checkCVPLicense();

    /**
     * 获取合同字段结果
     * @param planNumber 方案编码，多个以逗号分隔
     * @return 结果
     */
    String getAllTieFields(String planNumber);

    /**
     * 提取合同模板中变量的一些位置信息
     */
    String extractVariablesSite(String wordJsonStr);

    String getContractRedClauseAlter(String url, String terms);

    /**提交合同审核任务**/
    String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId);

    /**查询合同审核任务**/
    String queryTieTaskResult(String taskId);

    /**提交合同要素识别任务**/
    String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId);

    /**查询合同要素识别任务**/
    String queryTdaTaskResult(String taskId);

    /**
     * The two booleans extractTable and extractImageInDoc sit side by side, so arguments passed in
     * swapped order still compile; keep them in this order.
     */
    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo);

    /**
     * This query is keyed by the task id that complexDocExtract returned.
     */
    String queryComplexDocExtractInfo(String taskId);

    /**
     * 模板识别，invokeType 为调用方式（B 微服务，C 固定以 cvp_template 为业务对象）
     */
    String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType);

    /**
     * 开放接口的复杂文档提取，返回任务id
     */
    String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc);
}
