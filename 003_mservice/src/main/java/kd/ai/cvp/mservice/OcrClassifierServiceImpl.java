/*
 * Exposes a microservice call that classifies one stored file with a combined classifier and
 * returns the outcome as a JSON string. singleClassify validates the parameters through
 * getValidMessage, checks the license, builds a ClsTargetFile and hands it to
 * ClassifierOperateMService. It then records the call through setApiInfo and, in a finally block,
 * settles the license usage count. Validation failures and exceptions raised inside the try block
 * become CvpMServiceResult error results carrying the same request ID, so the caller gets them
 * back as JSON rather than as thrown exceptions.
 */
package kd.ai.cvp.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.rpc.CvpMServiceResult;
import kd.ai.cvp.entity.rpc.ParamsCheckResult;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.StopWatch;

public class OcrClassifierServiceImpl implements OcrClassifierService {
    private final Log logger = LogFactory.getLog(OcrClassifierServiceImpl.class);
    /**
     * Resource application ID passed to each ResManager.loadKDString call in this class, so
     * localised messages are looked up under the same application.
     */
    private static final String APPID = "ai-cvp-mservice";
    @Override
    public String singleClassify(String businessObject, long classifierId, String fileName,
                                 String fileType, long fileSize, String filePath, String storageType) {
        // Joins the current trace ID and a freshly generated "cvp_distinguish" ID with an
        // underscore, so calls within one trace stay distinguishable; it is built before the try
        // so the catch and finally blocks can use it.
        String requestId = String.format("%s_%s",RequestContext.get().getTraceId(), ORM.create().genStringId("cvp_distinguish"));
        // status and templateNumber are changed only on a successful classification; the finally
        // block reads both to decide how the call is counted, so any failure settles usage with
        // status false.
        boolean status = false;
        String templateNumber = "";
        CvpMServiceResult result;
        try {
            logger.info(String.format("视觉识别【组合识别器】微服务API调用-start 请求ID:%s, params: businessObject:%s,classifierId:%s," +
                         "fileName:%s,fileType:%s,filePath:%s,storageType:%s",
                    requestId,businessObject,classifierId,fileName,fileType,filePath,storageType));
            // API耗时
            StopWatch watch = new StopWatch();
            watch.start();
            //参数校验
            ParamsCheckResult checkResult = getValidMessage("K", businessObject, classifierId, fileName,fileType,fileSize, filePath, storageType);
            if (checkResult.isNoStatus()) {
                logger.error(String.format("视觉识别【组合识别器】微服务API，参数校验不通过: %s",checkResult.getMsg()));
                // A failed validation skips the license check and classification but still reaches
                // setApiInfo, so the rejected call is recorded with an empty template number.
                result = CvpMServiceResult.ERROR(requestId,String.valueOf(ResCode.PARAM_ERROR),checkResult.getMsg());
            }else {
                logger.info("视觉识别【组合识别器】微服务API调用-许可校验 开始");
                // 接口调用先校验许可与调用次数
                if (!LicenseUtils.checkLicense(1, "", requestId)) {
                    // The KDBizException carries the NO_COUNT_AUTHORITY code; the catch below
                    // copies that code and message into the error result, and the finally block
                    // still runs with status false.
                    throw new KDBizException(new ErrorCode(String.valueOf(ResCode.NO_COUNT_AUTHORITY), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrClassifierServiceImpl_10", APPID)));
                }
                logger.info("视觉识别【组合识别器】微服务API调用-许可校验 结束");
                // Normalises the type handed to ClsTargetFile: the regex removes each slash
                // together with the character after it, then the value is lowercased, e.g. "PNG"
                // becomes "png".
                fileType = fileType.replaceAll("/.", "").toLowerCase();
                StorageTypeEnum storageTypeEnum = StorageTypeEnum.getStorageTypeEnum(storageType);
                // The second constructor argument is a random UUID with its hyphens removed, i.e.
                // 32 hex characters, so each call gets a fresh value.
                ClsTargetFile clsTargetFile = new ClsTargetFile(filePath, UUID.randomUUID()
                        .toString().replaceAll("-",""), fileName, fileType, String.valueOf(fileSize), storageTypeEnum);
                ClsMServiceSingleData mserviceData = ClassifierOperateMService.instance.operate(clsTargetFile, classifierId);
                String errorCode = mserviceData.getErrorCode();
                // A non-blank error code from the classifier marks failure: the result keeps that
                // code and the classifier's progress but carries no data, and status stays false.
                if (StringUtils.isNotBlank(errorCode)) {
                    logger.error(String.format("视觉识别【组合识别器】微服务API调用，分类调用异常: %s",
                            Objects.nonNull(mserviceData) ? mserviceData.toString() : "ClassifierOperateMService 接口返回结果为空"));
                    result = new CvpMServiceResult(requestId,errorCode, false,mserviceData.getProgress() , null);
                }
                else {
                    result = CvpMServiceResult.OK(requestId,mserviceData);
                    // This is the only place templateNumber gets a value; it later selects the
                    // template stored by setApiInfo and the source type used when settling the
                    // license count.
                    templateNumber = mserviceData.getTemplateNumber();
                    status = true;
                    logger.info(String.format("视觉识别【组合识别器】微服务API调用,匹配模版：%s", templateNumber));
                }
            }
            watch.stop();
            // getTime gives elapsed milliseconds. This line is reached only when nothing above
            // throws, so exceptions leave no invoke record; "B" ends up in the record's status
            // field.
            setApiInfo(businessObject, templateNumber, result, "B", watch.getTime());
        }catch (Exception e) {
            String message = String.format("视觉识别【组合识别器】微服务API调用异常，%s",e.getMessage());
            logger.error(message,e);
            // A KDBizException with an error code keeps that code and message; any other
            // exception, or one without a code, is reported as ResCode.ERROR with the prefixed
            // exception message.
            if (e instanceof KDBizException) {
                ErrorCode code = ((KDBizException) e).getErrorCode();
                if(Objects.nonNull(code)){
                    result = CvpMServiceResult.ERROR(requestId,code.getCode(),code.getMessage());
                } else {
                    result = CvpMServiceResult.ERROR(requestId,String.valueOf(ResCode.ERROR),message);
                }
            }else {
                result = CvpMServiceResult.ERROR(requestId,String.valueOf(ResCode.ERROR),message);
            }
        }
        finally {
            // 接口调用后消费许可
            String api = AlgoApiEnum.getValue(templateNumber);
            if(StringUtils.isEmpty(api)){
                LicenseUtils.ensureCallNumToAlgo(status, requestId, SourceTypeEnum.SELFDESIGNTEMPLATE);
            } else {
                LicenseUtils.ensureCallNumToAlgo(status, requestId, SourceTypeEnum.PRESETTEMPLATE);
            }
            logger.info("视觉识别【组合识别器】微服务API调用-许可核销 结束");
        }
        logger.info("视觉识别【组合识别器】微服务API调用-结束");
        return SerializationUtils.toJsonString(result);
    }

    /***
     * 参数校验
     * @param invokeType 调用类型 L本地调用 K开放接口调用
     * @param businessObject 业务单据标识号
     * @param classifierId 组合识别器ID
     * @param fileName 文件名称
     * @param fileType 文件类型
     * @param fileSize 文件大小
     * @param filePath 文件路径
     * @param storageType 存储类型
     * @return 校验信息
     */
    private ParamsCheckResult getValidMessage(String invokeType, String businessObject, long classifierId, String fileName, String fileType,
                                              long fileSize,  String filePath, String storageType) {
        // Checks are not short-circuited and each failing one overwrites msg, so only the last
        // failure is reported; e.g. with an empty fileName and an empty storageType the caller
        // sees only the storageType message.
        String msg = null;
        // L.本地调用直接跳过单据编码检验
        if (! "L".equals(invokeType) ){
            if (StringUtils.isEmpty(businessObject)) {
                msg = ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrClassifierServiceImpl_0", APPID);
            }else {
                MainEntityType entityType = null;
                try {
                    // A lookup that throws and one that returns null both produce the "does not
                    // exist" message, under different resource keys.
                    entityType = MetadataServiceHelper.getDataEntityType(businessObject);
                } catch (Exception e) {
                    msg = ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrClassifierServiceImpl_01", APPID);
                }

                if (entityType == null) {
                    msg = ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrClassifierServiceImpl_02", APPID);
                }
            }
        }
        if (StringUtils.isEmpty(fileName) ) {
            msg = ResManager.loadKDString("参数:fileName 文件名 为空 ", "OcrClassifierServiceImpl_03", APPID);
        }
        if (StringUtils.isEmpty(fileType) ) {
            msg = ResManager.loadKDString("参数:fileType 文件类型 为空 ", "OcrClassifierServiceImpl_04", APPID);
        } else if (Arrays.stream(ClsCommon.ViewParam.FILE_ALL_TYPE).noneMatch(t -> t.equalsIgnoreCase(fileType))) {
            msg = ResManager.loadKDString("参数:fileType 文件类型参数有误,可支持的类型：jpg,jpeg,png,pdf", "OcrClassifierServiceImpl_05", APPID);
        } else if ("pdf".equalsIgnoreCase(fileType)) {
            // pdf不能超过8m
            if (fileSize > 8 * 1024 * 1024) {
                // Reached when fileSize exceeds 8 * 1024 * 1024 = 8,388,608 bytes; a pdf of
                // 9,000,000 bytes fails, one of exactly 8,388,608 bytes passes.
                msg = ResManager.loadKDString("参数:fileSize 文件超出限制，pdf文单页大小<=8m ", "OcrClassifierServiceImpl_07", APPID);
            }
        } else if (Arrays.stream(ClsCommon.ViewParam.FILE_IMAGE_TYPE).anyMatch(t -> t.equalsIgnoreCase(fileType))) {
            // 图片单张不能超过10m
            if (fileSize > 10 * 1024 * 1024) {
                // Reached when an image type in FILE_IMAGE_TYPE exceeds 10 * 1024 * 1024 =
                // 10,485,760 bytes; a supported type that is neither pdf nor in FILE_IMAGE_TYPE
                // gets no size check.
                msg = ResManager.loadKDString("参数:fileSize 文件超出限制，图片单张<=10m ", "OcrClassifierServiceImpl_07", APPID);
            }
        }
        if (StringUtils.isEmpty(storageType)) {
            msg = ResManager.loadKDString("参数:storageType 文件存储类型 为空 ", "OcrClassifierServiceImpl_06", APPID);
        }else {
            StorageTypeEnum storageTypeEnum = StorageTypeEnum.getStorageTypeEnum(storageType);
            if (Objects.isNull(storageTypeEnum)) {
                // getStorageTypeEnum returning null for an unrecognised value is treated as an
                // invalid storage type.
                msg = ResManager.loadKDString("参数:storageType 文件存储类型参数有误，支持：att:附件服务器存储; img:图片服务器存储", "OcrClassifierServiceImpl_06", APPID);
            }
        }
        if (StringUtils.isEmpty(filePath)) {
            msg = ResManager.loadKDString("参数:filePath 文件路径 为空 ", "OcrClassifierServiceImpl_08", APPID);
        }
        // The classifier must exist as a cvp_cls_info record with this primary key; the query runs
        // on every call, whatever the earlier checks found.
        boolean no_exists = !QueryServiceHelper.exists("cvp_cls_info", classifierId);
        if(no_exists) {
            msg = ResManager.loadKDString("参数:classifierId 选择的组合组合识别器不存在，请检查是否被删除 ", "OcrClassifierServiceImpl_09", APPID);
        }
        if (StringUtils.isNotEmpty(msg)) {
            return ParamsCheckResult.NO(msg);
        }
        return ParamsCheckResult.OK();
    }

    /*
     * 记录API调用信息
     * @param businessObject
     * @param templateNumber
     * @param resultData
     * @param invokeType
     * @param callTime
     */
    public void setApiInfo(String businessObject, String templateNumber, CvpMServiceResult resultData, String invokeType, long callTime) {
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息",templateNumber));
        RequestContext rc = RequestContext.get();
        // Looks the template up by number through the binding-object cache; when none is found the
        // record stores template ID 0 and an empty name.
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        // A business object without an entity type (the lookup throws or returns null) is recorded with an empty name.
        String businessName = "";
        try {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(businessObject);
            if (entityType != null) {
                businessName = entityType.getDisplayName().getLocaleValue();
            }
        } catch (Exception e) {
            logger.error(String.format("业务对象标识 %s 在系统中不存在", businessObject), e);
        }
        // One cvp_api_invoke_info row is saved per call, holding the time taken, the result's
        // error code, the plain trace ID rather than the composite request ID, the current user
        // and the business object.
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", resultData.getErrorCode());
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0 );
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        // The invokeType argument is written into the status field; singleClassify passes "B".
        apiInfo.set("status", invokeType);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }
}
