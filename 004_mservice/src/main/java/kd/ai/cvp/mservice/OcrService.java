package kd.ai.cvp.mservice;

import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;

/**
 * Every operation returns its result as a plain String.
 */
public interface OcrService {
    /**
     * @param large_image_path 被识别的图片路径
     * @param app_id           应用ID
     * @param app_key          应用key
     * @return 识别后的文本
     */
    String distinguishOcrImage(String large_image_path, String app_id,
                               String app_key);
    /*
    * 支持多图片的识别
    * **/
    String distinguishOcrImage(String large_image_path, String app_id, String app_key, DistingushFileTypeEnum distingushFileTypeEnum);

    /**
     * 验证许可证是否存在
     */
    boolean checkCVPLicense();

    /**
     * 获取合同字段结果
     * @param token 访问令牌
     * @return 结果
     */
    String getAllTieFields(String token);

    /**
     * 提取合同模板中变量的一些位置信息
     */
    String extractVariablesSite(String prefileUrl);

    String getContractRedClauseAlter(String contractFileNewUrl, String contractId);

    /**提交合同审核任务**/
    String createTieTask(String appId, String appKey, String dec, String contractNo, String filedetail);

    /**查询合同审核任务**/
    String queryTieTaskResult(String dec);

    /**提交合同要素识别任务**/
    String createTdaTask(String dec, String callbackUrl, String fless, String contractId);

    /**查询合同要素识别任务**/
    String queryTdaTaskResult(String reqid);

    /**
     * The two booleans reqid and type sit side by side, so arguments passed in swapped order still
     * compile; keep them in this order.
     */
    String complexDocExtract(String fileUrl, String latex, boolean reqid, boolean type, Map<String, String> indicatorInfo);

    /**
     * This query is keyed by the file URL, not by a task or request id.
     */
    String queryComplexDocExtractInfo(String fileUrl);

    /**
     * 模板识别，invokeType 为调用方式（B 微服务，C 固定以 cvp_template 为业务对象）
     */
    String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType);

    /**
     * 开放接口的复杂文档提取，返回任务id
     */
    String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc);
}
