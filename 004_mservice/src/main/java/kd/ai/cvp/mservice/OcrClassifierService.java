package kd.ai.cvp.mservice;

/**
 * 组合识别器微服务
 */
public interface OcrClassifierService {

    /**
     * 用组合识别器对单个文件分类并识别
     * @param businessObject 业务对象标识
     * @param classifierId 组合识别器ID
     * @param fileName 文件名称
     * @param fileType 文件类型 jpg,jpeg,png,pdf
     * @param fileSize 文件大小（字节）
     * @param filePath 文件路径
     * @param storageType 存储类型 att:附件服务器; img:图片服务器
     * @return CvpMServiceResult 的JSON
     */
    String singleClassify(String businessObject, long classifierId, String fileName, String fileType,
                          long fileSize, String filePath, String storageType);
}
