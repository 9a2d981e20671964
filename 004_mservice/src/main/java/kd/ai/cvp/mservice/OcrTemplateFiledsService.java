package kd.ai.cvp.mservice;

/**
 * 模板识别字段微服务
 */
public interface OcrTemplateFiledsService {

    /**
     * 获取预置或自建模板的识别字段
     * @param businessObject 业务对象标识
     * @param templateNumber 模板编码
     * @return CvpMServiceResult 的JSON
     */
    String getFiledInfoByNumber(String businessObject, String templateNumber);
}
