/*
 * Serves the vision microservice entry points: template OCR of base64 images and PDFs,
 * variable-site and red-clause extraction against NLP algorithm endpoints, listing of plan fields,
 * and creation and polling of complex-document, TIE and TDA tasks. The synchronous calls share one
 * shape: validate the input, check the license for a page or call count, post to an algorithm URL
 * through OcrHttpClientUtils, then confirm or release the count with LicenseUtils and serialize an
 * AlgoResultData. In ocrImage a multi-page PDF is split into chunks. Pooled threads render,
 * compress and send each chunk page by page, and a CountDownLatch joins them before the page
 * numbers are merged. Complex-document extraction returns a task id at once, writes a
 * cvp_ctie_history row and uploads the file on a pooled thread; its progress is later read back
 * from that row. Temporary files live in LocalTempFileCache and are removed in finally blocks.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.IeCommon.ComplexDocExtract;
import kd.ai.cvp.common.OcrCommon.AlgoParam;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieDBvo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.mservice.mserviceQuery.OcrMserviceHandler;
import kd.ai.cvp.mservice.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.mservice.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.PDFPageNumUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Holds no per-call state in fields, only the logger and static configuration. Each call keeps its
 * ids, streams and temp file ids in local variables.
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Extensions passed to CommonUtil.validFileType in ocrImage. A saved payload that fails this
     * check is answered with PARAM_ERROR before any license call is made.
     */
    private static final String SUPPORTFILETYPES = "jpg,jpeg,png,pdf";

    /**
     * Resource project id for the ResManager.loadKDString calls in this class, except
     * validAllTieFieldsParams, which uses ai-cvp-common.
     */
    private static final String APPID = "ai-cvp-mservice";

    /**
     * Upper bound on pages for whole-PDF recognition, taken from the pdf_max_pagenum system
     * property with a default of 100. It is kept as a string, parsed in calculatePgNumAndType and
     * joined into the rejection message.
     */
    private static final String PDF_PAGENUM_MAX = System.getProperty("pdf_max_pagenum", "100");

    /**
     * 每个pdf切割大小
     */
    private static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));

    /**
     * Generic message used when a page count cannot be obtained or comes out below one.
     */
    private static final String ERROR_TIPS = "系统异常，请联系管理员处理。";

    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber + " - imageData:" + imageData);
        // Uses the fixed invoke type B. getValidMessage skips the business-object checks only for
        // C, so this entry always has its business object validated.
        return ocrImage(businessObject, templateNumber, imageData, "B");
    }

    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum) {
        // The file type enum is ignored, so this call behaves exactly like the three-argument
        // overload.
        return distinguishOcrImage(businessObject, templateNumber, imageData);
    }

    @Override
    public boolean checkCVPLicense() {
        return LicenseUtils.checkPureLicense();
    }

    /**
     * Variable-site extraction. It validates the JSON, checks one unit of license, posts the text
     * unchanged to the keywords endpoint and returns a serialized AlgoResultData. A KDBizException
     * becomes an error result carrying the exception's numeric code, or ResCode.ERROR when there
     * is none. Any other exception becomes ResCode.ERROR, with the request id in the message. Both
     * catch paths release the call count with a false flag.
     */
    @Override
    public String extractVariablesSite(String wordJsonStr) {
        // Logs at most the first 199 characters when the input is longer than 200. For example, a
        // 500-character body logs characters 0 to 198.
        logger.info("变量提取微服务接口，开始。入参：{}", StringUtils.isNotEmpty(wordJsonStr) && wordJsonStr.length() > 200 ? wordJsonStr.substring(0, 199) : wordJsonStr);
        AlgoResultData resultData = null;
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        // Random id that ties together the license check, the traced algorithm request and the
        // count confirmation for this one call.
        String requestId = UUID.randomUUID().toString();
        try {
            validInputParam(wordJsonStr);
            // 校验证书能否正常使用
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode(String.valueOf(ResCode.NO_COUNT_AUTHORITY), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03",
                        APPID)));
            }
            // 请求接口获得结果
            resultData = requestAlgoResultForVariablesSite(wordJsonStr, requestId);
            // Whenever this line is reached the flag is true. analysisResp returns only results
            // with code 0 and throws for anything else, and validInputParam has already ruled out
            // the empty-input branch.
            LicenseUtils.ensureCallNumToAlgo(resultData != null && resultData.getErrorCode() == 0, requestId, SourceTypeEnum.INFOEXTRACT);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            resultData = new AlgoResultData(requestId, errorCode != null && !StringUtils.isEmpty(errorCode.getCode()) ? Integer.parseInt(errorCode.getCode()) :
                    ResCode.ERROR, message, null);
            // 业务异常 无需调用次数统计
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            // 异常自定义由云平台响应，目前返回易读异常
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, ResCode.ERROR, message, null);
            // 异常 扣减调用次数
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        }
        // Fallback for a null result, so the caller always receives a JSON object with an error
        // code and description.
        if (resultData == null) {
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(ResCode.ERROR);
            resultData.setData(null);
            resultData.setDescription(ResManager.loadKDString("请求失败，请联系管理员处理。", "OcrServiceImpl_004", APPID));
        }
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 变量提取调用算法接口获得结果
     * @param wordJsonStr
     * @return
     */
    private AlgoResultData requestAlgoResultForVariablesSite(String wordJsonStr, String requestId) throws Exception {
        // Posts the raw input JSON with UTF-8 content encoding and lets analysisResp convert the
        // reply. Empty input yields an error result without a request, but validInputParam already
        // rejects that case upstream.
        if (StringUtils.isNotEmpty(wordJsonStr)) {
            StringEntity entity = new StringEntity(wordJsonStr, ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            long startReqTime = System.currentTimeMillis();
            // 请求算法接口
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/keywords_extract", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求变量位置提取接口用时:%s,结果为：%s", (endReqTime - startReqTime), resultStr));
            return analysisResp(resultStr);
        }
        return new AlgoResultData(requestId, ResCode.ERROR, ResManager.loadKDString("请求失败，请联系管理员处理。", "OcrServiceImpl_005", APPID));
    }

    /**
     * Turns the algorithm reply into an AlgoResultData whose data is a JSONArray. It returns only
     * when errorCode is 0 and data is present. Otherwise it throws KDBizException code 30011 with
     * the algorithm's description, or with the default message when the reply could not be parsed
     * at all. A code-0 reply with null data also throws, with that reply's description as the
     * message.
     */
    private AlgoResultData analysisResp(String resultStr) {
        AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
        String errorMsg = ResManager.loadKDString("算法请求异常，请联系管理员查看。", "OcrServiceImpl_010", APPID);
        if (algoResultData != null) {
            int errorCode = algoResultData.getErrorCode();
            errorMsg = algoResultData.getDescription();
            if (errorCode == 0) {
                Object data = algoResultData.getData();
                if (data != null) {
                    // Data is re-parsed from its string form so callers get a JSONArray. A payload
                    // that is not an array makes parseArray throw, which ends in the generic catch
                    // of extractVariablesSite.
                    JSONArray arr = JSON.parseArray(data.toString());
                    algoResultData.setData(arr);
                    return algoResultData;
                }
            }
        }
        // 算法异常 提示云平台具体异常信息
        throw new KDBizException(new ErrorCode("30011", errorMsg));
    }

    /**
     * Rejects empty input and anything fastjson cannot bind to VariableSiteVO, both with code
     * 40002. The parsed object is thrown away, so this checks only that the text can be parsed.
     */
    private void validInputParam(String wordJsonStr) {
        if (StringUtils.isEmpty(wordJsonStr)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数为空,请检查后再试。", "OcrServiceImpl_002", APPID)));
        }
        try {
            // 校验json串能否转换
            JSON.parseObject(wordJsonStr, VariableSiteVO.class);
        } catch (Exception e) {
            logger.error("非json格式入参", e);
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数格式不正确，请检查后重试。", "OcrServiceImpl_003", APPID)));
        }
    }

    /**
     * Returns the extraction fields of one or more mould plans as a JSON array of MserviceRetVO.
     * An empty planNumber returns a PARAM_ERROR AlgoResultData object instead of an array, so
     * callers must handle both shapes. Plan numbers that match no cvp_ie_mouldplan record are
     * simply missing from the output, and the order follows the load result.
     */
    @Override
    public String getAllTieFields(String planNumber) {
        logger.info("视觉识别微服务API调用-start params: planNumber:{}", planNumber);
        AlgoResultData algoResultData = validAllTieFieldsParams(planNumber);
        if (algoResultData != null) {
            return SerializationUtils.toJsonString(algoResultData);
        }
        // 有可能会传多个参数 以逗号分割
        List<String> planStrList = new ArrayList<>();
        if (planNumber.contains(",")) {
            // For example, "P1,,P2" splits into P1, an empty piece and P2. The empty piece is
            // filtered out, so the IN filter receives [P1, P2]. A lone "," leaves the list empty
            // and the method returns "[]".
            planStrList.addAll(Arrays.stream(planNumber.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
        } else {
            planStrList.add(planNumber);
        }
        List<MserviceRetVO> retList = new ArrayList<>();
        if (!planStrList.isEmpty()) {
            QFilter fnumberFilter = new QFilter("number", "in", planStrList);
            // Loads only the header fields and the four entry fields read below. Reading any other
            // entry property requires adding it to this selector string.
            DynamicObject[] planObjColl = BusinessDataServiceHelper.load("cvp_ie_mouldplan",
                    "id,number,name,entryentity,entryentity.extractfield,entryentity.extractnum,entryentity.tabnum,entryentity.tabname",
                    new QFilter[]{fnumberFilter});
            if (planObjColl != null && planObjColl.length > 0) {
                // 组装返回参数
                Arrays.stream(planObjColl).forEach(planObj -> {
                    MserviceRetVO mserviceRetVO = new MserviceRetVO();
                    String curPlanNumber = planObj.getString("number");
                    String curPlanName = planObj.getString("name");
                    mserviceRetVO.setPlanNumber(curPlanNumber);
                    mserviceRetVO.setPlanName(curPlanName);
                    List<MserviceRetCoreVO> fields = new ArrayList<>();
                    // 获取模板分录值
                    DynamicObjectCollection entryentity = planObj.getDynamicObjectCollection("entryentity");
                    entryentity.forEach(entry -> {
                        MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
                        String extractfield = entry.getString("extractfield");
                        String extractnum = entry.getString("extractnum");
                        String tabnum = entry.getString("tabnum");
                        String tabname = entry.getString("tabname");
                        // 是否表格字段
                        if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)) {
                            mserviceRetCoreVO.setFisTableField("true");
                            mserviceRetCoreVO.setFtableName(tabname);
                            mserviceRetCoreVO.setFtableNumber(tabnum);
                        } else {
                            mserviceRetCoreVO.setFisTableField("false");
                        }
                        mserviceRetCoreVO.setFname(extractfield);
                        mserviceRetCoreVO.setFnumber(extractnum);
                        fields.add(mserviceRetCoreVO);
                    });
                    mserviceRetVO.setFields(fields);
                    retList.add(mserviceRetVO);
                });
            }
        }
        return SerializationUtils.toJsonString(retList);
    }

    /**
     * Returns null when the plan number is usable. Otherwise it returns a PARAM_ERROR result
     * stamped with the context trace id, and the caller treats any non-null value as an early
     * exit.
     */
    private AlgoResultData validAllTieFieldsParams(String planNumber) {
        if (StringUtils.isEmpty(planNumber)) {
            String message = ResManager.loadKDString("必要参数为空，请检查后重试。", "OcrServiceImpl_001", "ai-cvp-common");
            return new AlgoResultData(RequestContext.get().getTraceId(), ResCode.PARAM_ERROR, message);
        }
        return null;
    }

    /**
     * Red-clause comparison for a Word attachment. Steps in order: validate the URL and terms,
     * download to a temp file, check the type, extract plain text, check one license unit, then
     * post the text and terms to red_line_differ. Errors are folded into a serialized
     * AlgoResultData the same way as in extractVariablesSite.
     */
    @Override
    public String getContractRedClauseAlter(String url, String terms) {
        AlgoResultData resultData = null;
        String requestId = UUID.randomUUID().toString();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        try {
            // 文件不存在 提示重新上传
            validParamForRedClause(url, terms);
            // 下载文件
            String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
            // 校验文件类型
            CommonUtil.validFileTypeByCommonCache(tempPath, "docx");
            // Terms must be a JSON array of RedClauseExtractVO. An empty array such as "[]" is
            // rejected here, while malformed JSON throws inside fastjson and is reported through
            // the generic catch.
            List<RedClauseExtractVO> redClauseExtractVOS = JSON.parseArray(terms, RedClauseExtractVO.class);
            if (redClauseExtractVOS.isEmpty()) {
                // 内容解析为空 提示参数有误
                throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。", "OcrServiceImpl_002", APPID));
            }
            // The suffix comes from the URL text, not from the downloaded file. With a "doc"
            // suffix, getWordContent returns an empty string, so getResultByAlgoAPI answers with
            // an error result without calling the algorithm, and the count is then released.
            String suffixStr = url.substring(url.lastIndexOf(".") + 1);
            String docContent = getWordContent(tempPath, suffixStr);
            // The license is checked only after the file has been read and parsed, so invalid
            // files and terms fail before any license check runs.
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode(String.valueOf(ResCode.NO_COUNT_AUTHORITY), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03",
                        APPID)));
            }
            resultData = getResultByAlgoAPI(docContent, redClauseExtractVOS, requestId);
            LicenseUtils.ensureCallNumToAlgo(resultData != null && resultData.getErrorCode() == 0, requestId, SourceTypeEnum.INFOEXTRACT);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            resultData = new AlgoResultData(requestId, errorCode != null && !StringUtils.isEmpty(errorCode.getCode()) ? Integer.parseInt(errorCode.getCode()) :
                    ResCode.ERROR, message, null);
            // 业务异常 无需调用次数统计
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            // 异常自定义由云平台响应，目前返回易读异常
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, ResCode.ERROR, message, null);
            // 异常 扣减调用次数
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        }
        if (resultData == null) {
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(ResCode.ERROR);
            resultData.setData(null);
            resultData.setDescription(ResManager.loadKDString("请求失败，请联系管理员处理。", "OcrServiceImpl_004", APPID));
        }
        return SerializationUtils.toJsonString(resultData);
    }


    // tie、tda 异步任务创建、查询
    private String queryTask(OcrMserviceHandler handler, String taskId) {
        // Shared query path for TIE and TDA tasks. The handler supplies both the lookup and the
        // name used in logs and messages. The result starts as success with code 0 and is
        // overwritten only on an exception. A KDBizException keeps its numeric code and message,
        // falling back to ResCode.ERROR and a handler-specific message when they are empty.
        String handlerName = handler.getHandlerName();
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(0);
        algoResultData.setDescription("请求成功。");
        try {
            Object resultObj = handler.queryTaskResult(taskId);
            // 组装成功返回数据
            algoResultData.setData(resultObj);
        } catch (KDBizException kde) {
            logger.error("请求{}业务异常", handlerName, kde);
            String code = "";
            String message = "";
            if (kde.getErrorCode() != null) {
                message = kde.getErrorCode().getMessage();
                code = kde.getErrorCode().getCode();
            }
            algoResultData.setErrorCode(StringUtils.isEmpty(code) ? ResCode.ERROR : Integer.parseInt(code));
            algoResultData.setDescription(StringUtils.isEmpty(message) ?
                    ResManager.loadKDString(String.format("%s结果查询异常，请联系管理员处理。", handlerName), "OcrServiceImpl_011", APPID) : message);
        } catch (Exception e) {
            logger.error("{}查询未知异常", handlerName, e);
            String message = e.getMessage();
            algoResultData.setErrorCode(ResCode.ERROR);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? "查询失败，请联系管理员处理。" : message);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId) {
        return IeUtils.ieStartTaskForMservice(url, pageListStr, businessObj, planNumber, billId);
    }

    @Override
    public String queryTieTaskResult(String taskId) {
        return queryTask(new TieMserviceQuery(), taskId);
    }

    @Override
    public String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId);
    }

    @Override
    public String queryTdaTaskResult(String taskId) {
        return queryTask(new TdaMserviceQuery(), taskId);
    }

    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc) {
        // Open API entry: no caller task id and no callback info, so a new task id is generated,
        // and status O is passed down to the API records.
        return complexDocExtract(null, fileUrl, extractTable, extractImageInDoc, null, "O");
    }

    /**
     * Flow entry: the caller may fix the task id and supply callback data, which is stored in the
     * history row; status N is passed down.
     */
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo) {
        //走流程接口
        return complexDocExtract(bizTaskId, fileUrl, extractTable, extractImageInDoc, bizCallBackInfo, "N");
    }

    /**
     * Creates an asynchronous complex-document extraction task and returns its id at once. The
     * first try block only validates: it reads the file, counts pages and parses bizTaskId, and
     * its failures write an API record and return without any license call. The second block
     * checks the license for pageNum units, starts the upload, saves the history row and links the
     * task id to countKey. Its failures call ensureCallNumToAlgoAsync with false for the task id,
     * which is still -1 if the failure came before the id was assigned.
     */
    private String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo, String status) {
        String requestId = RequestContext.get().getRequestId();
        AlgoResultData resultData = new AlgoResultData();
        // License key for this call, separate from requestId. Once the task exists it is linked to
        // the task id through CommonUtil.setTaskIdAndTraceIdRelation.
        String countKey = UUID.randomUUID().toString();
        InputStream inputStream = null;
        long taskId = -1;
        long st = System.currentTimeMillis();
        int pageNum = 0;
        Long fileId = null;
        long bizTaskIdLong = 0;
        byte[] bytes;
        String fileName;
        try {
            // 文件不存在 提示重新上传
            Map<String, Object> map = validParamForComplexDocExtract(fileUrl);
            logger.info("文件名称:{}", map.get("fileName"));
            bytes = (byte[]) map.get("bytes");
            fileName = (String) map.get("fileName");
            // 最大50M 最多500页
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = getFilePageNum(bytes, fileName);
            if (algoPageNumAndFileIdVO != null) {
                pageNum = algoPageNumAndFileIdVO.getPageNum();
                logger.info("页码数:{}", pageNum);
                fileId = algoPageNumAndFileIdVO.getFileId();
            }
            if (pageNum == 0) {
                throw new KDBizException(new ErrorCode("40002", "获取文件页码数异常，请联系管理员处理。"));
            }
            //指定了任务id的时候 复杂文档ie任务取指定id作为唯一键，算法回调拿这个id修改数据
            try {
                // A non-empty bizTaskId must parse as a long. For example, "12345" becomes 12345
                // and is later used as the history task id, while "abc" is rejected with code
                // 40002. An empty value leaves 0, which makes reqAlgoAsyncForCreateTask generate a
                // new id.
                if (StringUtils.isNotEmpty(bizTaskId)) {
                    bizTaskIdLong = Long.parseLong(bizTaskId);
                }
            } catch (NumberFormatException e) {
                logger.error("输入非长整型任务id异常", e);
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("bizTaskId需要传主键类型字符串，请核实后再试。", "OcrServiceImpl_211",
                        APPID)));
            }
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            // A missing code defaults to 40002 for the API record, but the response code is always
            // PARAM_ERROR in this branch. The parsed code is only written to the API log.
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "OcrServiceImpl_210", APPID) : errorCode.getMessage();
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - st,
                    RequestContext.get(), "cvp_template", message);
            resultData.setErrorCode(ResCode.PARAM_ERROR);
            resultData.setRequestId(requestId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID) : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception e1) {
            logger.error("未知异常", e1);
            OcrControlUtils.saveApiInfo(status, ResCode.ERROR, 0, "cvp_ctie_history", System.currentTimeMillis() - st,
                    RequestContext.get(), "cvp_template", e1.getMessage());
            resultData.setErrorCode(ResCode.ERROR);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        }
        try {
            //校验证书能否正常使用
            if (!LicenseUtils.checkLicense(pageNum, LicenseCountServiceNameEnum.COMPLEX_DOC_EXTRACT.getName(), countKey)) {
                throw new KDBizException(ResManager.loadKDString("许可校验不通过，请检查平台是否有【视觉识别服务】许可或可用流量是否大于0", "OcrServiceImpl_207",
                        APPID));
            }
            // The bytes were fully copied during validation, so a fresh stream over them is built
            // for the upload.
            inputStream = new ByteArrayInputStream(bytes);
            //创建任务（请求算法服务）
            taskId = reqAlgoAsyncForCreateTask(bizTaskIdLong, inputStream, fileName, pageNum, fileId, extractTable, extractImageInDoc);
            CtieDBvo ctieDBvo = new CtieDBvo();
            ctieDBvo.setTaskId(taskId);
            ctieDBvo.setCallbackInfo(bizCallBackInfo);
            ctieDBvo.setDocName(fileName);
            ctieDBvo.setDocPath(fileUrl);
            ctieDBvo.setStatus("running");
            ctieDBvo.setPageCount(pageNum);
            //记录文档信息到数据库
            record2Db(ctieDBvo, status, st);
            //记录任务id与traceid的关联
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);

            CtiePullResultServiceNew.executeQuery(RequestContext.get());

            //组装返回结果
            resultData.setData(taskId);
            // On success the trace id is reported as the request id, while every failure branch of
            // this method reports RequestContext's request id.
            resultData.setRequestId(RequestContext.get().getTraceId());
            resultData.setDescription("ok");
            resultData.setErrorCode(0);
            return JSON.toJSONString(resultData);
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "OcrServiceImpl_210", APPID)
                    : errorCode.getMessage();
            LicenseUtils.ensureCallNumToAlgoAsync(false, String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - st,
                    RequestContext.get(), "cvp_template", message);
            resultData.setErrorCode(ResCode.PARAM_ERROR);
            resultData.setRequestId(requestId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID) : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            logger.error("未知异常", ex);
            LicenseUtils.ensureCallNumToAlgoAsync(false, String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            OcrControlUtils.saveApiInfo(status, ResCode.ERROR, 0, "cvp_ctie_history", System.currentTimeMillis() - st,
                    RequestContext.get(), "cvp_template", ex.getMessage());
            resultData.setErrorCode(ResCode.ERROR);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
    }

    /**
     * Fixes the task id before any network call: the caller's id when it is non-zero, otherwise a
     * new id from the cvp_ctie_history sequence. The pooled Runnable then posts the whole file for
     * pages 1 to pageNum through doReqAlgo, sending this id as taskId and discarding the id the
     * algorithm returns. Any Throwable in the thread sets extractstatus to error, with a fixed
     * progress message, on the row whose taskid matches. If no row matches, nothing is updated.
     */
    private long reqAlgoAsyncForCreateTask(long bizTaskId, InputStream inputStream, String fileName, int pageNum, Long fileId, boolean extractTable, boolean extractImageInDoc) {
        Long taskId = 0L == bizTaskId ? DB.genLongId("cvp_ctie_history") : bizTaskId;
        ThreadUtils.get().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doReqAlgo(taskId + "", "A", inputStream, fileName, getExtractPageNum(pageNum), fileId
                            , extractTable, extractImageInDoc);
                } catch (Throwable e) {
                    QFilter qFilter = new QFilter("taskid", "=", taskId);
                    DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", new QFilter[]{qFilter});
                    if (taskObj != null) {
                        taskObj.set("extractstatus", "error");
                        taskObj.set("progressinfo", "创建任务失败");
                        SaveServiceHelper.update(new DynamicObject[]{taskObj});
                    }
                }
            }
        });
        return taskId;
    }

    /**
     * Builds and saves one cvp_ctie_history record. It gets its own primary key from DB.genLongId,
     * a bill number from the code rule, the task id, document name and path, the callback map as
     * JSON, the status, start time, creator and page count. It then writes an API record with code
     * 0 and a call time of zero, passing the task id.
     */
    private void record2Db(CtieDBvo vo,String status, long startTime) {
        long taskId = vo.getTaskId();
        String taskStatus = vo.getStatus();
        Map<String, String> callbackInfo = vo.getCallbackInfo();
        String docName = vo.getDocName();
        String docPath = vo.getDocPath();
        DynamicObject ctieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        ctieHistoryObj.set("id", DB.genLongId("cvp_ctie_history"));
        // The bill number comes from the code rule configured for this entity, evaluated against
        // the partly filled object.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ctieHistoryObj.getDataEntityType().getName(), ctieHistoryObj, null);
        ctieHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ctieHistoryObj));
        ctieHistoryObj.set("billstatus", "A");
        ctieHistoryObj.set("taskId", taskId);
        ctieHistoryObj.set("docname", docName);
        ctieHistoryObj.set("docpath", docPath);
        ctieHistoryObj.set("callback", JSON.toJSONString(callbackInfo));
        ctieHistoryObj.set("extractstatus", taskStatus);
        ctieHistoryObj.set("createtime", startTime);
        ctieHistoryObj.set("creator", RequestContext.get().getCurrUserId());
        ctieHistoryObj.set("pagecount", vo.getPageCount());
        ctieHistoryObj.set("progressinfo", "文件传输中...");
        SaveServiceHelper.save(new DynamicObject[]{ctieHistoryObj});

        //记录api记录
        logger.info("调用方式：{}", status);
        OcrControlUtils.saveApiInfo(status, 0, 0, "cvp_ctie_history", 0L, RequestContext.get(),
                "cvp_template", taskId);
    }

    /**
     * Lists pages 1 to pageNum in order. For example, 3 gives [1, 2, 3], which doReqAlgo joins
     * into "1,2,3"; zero gives an empty list.
     */
    private List<Integer> getExtractPageNum(int pageNum) {
        List<Integer> pages = new ArrayList<>(pageNum);
        for (int i = 0; i < pageNum; i++) {
            pages.add(i + 1);
        }
        return pages;
    }

    /**
     * Stores the bytes as a TMP file and lets CommonUtil.fileValid check them against the
     * complex-extraction type list, maximum size and maximum file count. Its result carries the
     * page count and a file id.
     */
    private AlgoPageNumAndFileIdVO getFilePageNum(byte[] bytes, String fileName) throws Exception {
        //存临时文件
        String tempFileId = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
        //校验文件
        return CommonUtil.fileValid(tempFileId, fileName, null, ComplexDocExtract.COMPLEX_EXTRACT_SUPPORT_FILE_TYPE,
                ComplexDocExtract.COMPLEX_EXTRACT_MAX_FILESIZE, ComplexDocExtract.COMPLEX_EXTRACT_MAX_FILENUM);
    }

    /**
     * Resolves fileUrl to bytes and a file name, looking first in the attachment file service and
     * then in the temp file cache. If neither has it, code 40002 is thrown. For attachments the
     * name is the last segment of the real path. For temp files the type is sniffed from the bytes
     * and a random name is built, such as 32 hex digits followed by ".pdf". The stream is closed
     * in finally either way.
     */
    private Map<String, Object> validParamForComplexDocExtract(String fileUrl) {
        if (StringUtils.isEmpty(fileUrl)) {
            // fileurl为空 提示参数有误
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数不存在，请检查后重试。", "OcrServiceImpl_202", APPID)));
        }
        Map<String, Object> map = new HashMap<>();
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        boolean attaExist = service.exists(fileUrl);
        boolean tempExist = false;
        try {
            tempExist = tempFileCache.exists(fileUrl);
        } catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode != BosErrorCode.downloadFailed && errorCode != BosErrorCode.fileIsExistFailed) {
                // 非文件不存在类的异常
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验文件异常，请联系管理员处理。", "OcrServiceImpl_203", APPID)));
            }
            logger.warn("传递的文件url无法校验通过临时文件", e);
        }
        InputStream inputStream = null;
        String fileName;
        byte[] bytes;
        try {
            if (!attaExist && !tempExist) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "OcrServiceImpl_204", APPID)));
            }
            if (attaExist) {
                String realPath = service.getFileServiceExt().getRealPath(fileUrl);
                logger.info("realPath:{}", realPath);
                // For a real path ending in "/a/b/report.pdf" the name is "report.pdf". A path
                // without a slash is used whole, because lastIndexOf returns -1.
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                inputStream = service.getInputStream(realPath);
                bytes = StreamHandleUtils.copyStream(inputStream);
            } else {
                inputStream = tempFileCache.getInputStream(fileUrl);
                bytes = StreamHandleUtils.copyStream(inputStream);
                // 获取文件类型
                String fileType;
                try {
                    fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                    logger.info("文件类型结果：{}", fileType);
                } catch (IOException e) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请联系管理员。", "OcrServiceImpl_206", APPID)));
                }
                if (StringUtils.isEmpty(fileType)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型获取失败，请联系管理员处理。", "OcrServiceImpl_207", APPID)));
                }
                // A UUID with its dashes removed, plus a dot and the sniffed type as the
                // extension.
                fileName = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
            }
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
        map.put("bytes", bytes);
        map.put("fileName", fileName);
        return map;
    }

    /**
     * Posts one multipart request to /vrsp/complexTie/createTask with tenant details, both
     * extraction flags, the file stream, the target pages and the task id. It returns the taskId
     * field from the reply data. A transport failure and a non-zero error code both become
     * KDBizException, the latter with code 402001. The stream is consumed when the entity is
     * written, so it must still be readable at that point.
     */
    private long doReqAlgo(String taskId, String businessConfig, InputStream in, String fileName, List<Integer> pageList, Long fileId, boolean extractTable, boolean extractImageInDoc) {
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
        multipartEntityBuilder.addTextBody("sourceType", "cvp");
        multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
        multipartEntityBuilder.addTextBody("tenantName", tenantName);
        multipartEntityBuilder.addTextBody("extractTable", String.valueOf(extractTable));
        multipartEntityBuilder.addTextBody("extractImageInDoc", String.valueOf(extractImageInDoc));
        // A null or zero file id is sent as an empty string rather than "0".
        multipartEntityBuilder.addTextBody("fileId", fileId == null || fileId == 0 ? "" : fileId + "");
        logger.info("源文件传递文件流...");
        multipartEntityBuilder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA,
                fileName);
        // Pages are sorted before joining, so [3, 1, 2] is sent as "1,2,3".
        String pageNums = pageList.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
        multipartEntityBuilder.addTextBody("targetPageNums", pageNums);
        // An empty task id is sent as "0".
        multipartEntityBuilder.addTextBody("taskId", StringUtils.isEmpty(taskId) ? "0" : taskId);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("创建复杂文档提取");
        String resultStr;
        try {
            //异步任务、创建任务
            resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", httpEntity);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请求算法异常，请联系管理员处理。", "OcrserviceImpl_200", APPID));
        }
        logger.info(String.format("CTIE 创建任务完成,请求返回结果：%s", resultStr));
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        if (resultData != null && resultData.getErrorCode() == 0) {
            // The reply data is re-parsed from its string form. If the taskId field is missing,
            // getLong returns null and unboxing it to long throws.
            JSONObject jsonObject = JSON.parseObject(resultData.getData().toString());
            return jsonObject.getLong("taskId");
        }
        throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("创建任务失败，请联系管理员处理。", "OcrServiceImpl_210", APPID)));
    }

    /**
     * Reads the stored progress of a complex-document task from cvp_ctie_history and wraps it in
     * an AlgoResultData. An empty task id returns PARAM_ERROR. An unknown id raises 40002 inside
     * doQueyCtieResult and comes back with that code and a message prefixed by "fail ".
     */
    @Override
    public String queryComplexDocExtractInfo(String taskId) {
        // Runs before the context is read below. getOrCreate makes a context available even when
        // the calling thread has none.
        CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        if (StringUtils.isEmpty(taskId)) {
            algoResultData.setErrorCode(ResCode.PARAM_ERROR);
            algoResultData.setDescription(ResManager.loadKDString("任务不存在", "OcrServiceImpl_201", APPID));
            algoResultData.setRequestId(traceId);
            return JSON.toJSONString(algoResultData);
        }
        try {
            //同一个服务，不用有中间层，直接查cvp数据库
            CtieResultVO ctieResultVO = doQueyCtieResult(taskId);
            algoResultData.setData(ctieResultVO);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("ok");
            algoResultData.setErrorCode(0);
        } catch (KDException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            String code = errorCode.getCode();
            String message = errorCode.getMessage();
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("fail " + message);
            algoResultData.setErrorCode(Integer.parseInt(code));
        } catch (Exception e) {
            logger.error("查询失败", e);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("fail");
            algoResultData.setErrorCode(ResCode.ERROR);
        }
        return JSON.toJSONString(algoResultData);
    }

    /**
     * Loads only the columns needed for the result. Layout data and page info are parsed from
     * their stored JSON text only when non-empty, so a task that is still running returns status
     * and progress with both lists unset.
     */
    private CtieResultVO doQueyCtieResult(String taskId) {
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history",
                "id,docname,docpath,extractstatus,taskid,progressinfo,layoutdata_tag,pageinfo_tag", new QFilter[]{qFilter});
        if (taskObj == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。", "OcrServiceImpl_210",
                    APPID)));
        }
        String extractstatus = taskObj.getString("extractstatus");
        String progressinfo = taskObj.getString("progressinfo");
        String layoutdata = taskObj.getString("layoutdata_tag");
        String pageinfo = taskObj.getString("pageinfo_tag");

        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(taskId);
        if (StringUtils.isNotEmpty(layoutdata)) {
            ctieResultVO.setLayoutData(JSON.parseArray(layoutdata, DocTotalRecLayoutDataVO.class));
        }
        if (StringUtils.isNotEmpty(pageinfo)) {
            ctieResultVO.setPageInfo(JSON.parseArray(pageinfo, ComplexPageInfo.class));
        }
        ctieResultVO.setStatus(extractstatus);
        ctieResultVO.setProgress(progressinfo);

        return ctieResultVO;
    }

    /**
     * 算法提供接口获得结果
     *
     * @param docContent
     * @param terms
     * @return
     */
    private AlgoResultData getResultByAlgoAPI(String docContent, List<RedClauseExtractVO> terms, String requestId) throws Exception {
        // Builds {"doc_text": text, "terms": list}, posts it to red_line_differ and returns the
        // parsed reply as it is, including any non-zero code. Empty text or an empty term list
        // gives an error result without sending a request.
        if (StringUtils.isNotEmpty(docContent) && terms != null && !terms.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("doc_text", docContent);
            map.put("terms", terms);
            StringEntity entity = new StringEntity(JSON.toJSONString(map), ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            long startReqTime = System.currentTimeMillis();
            // 请求算法接口
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/red_line_differ", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求红线条款变更接口用时:%s,结果为：%s", (endReqTime - startReqTime), resultStr));
            return JSON.parseObject(resultStr, AlgoResultData.class);
        }
        return new AlgoResultData(requestId, ResCode.ERROR, ResManager.loadKDString("请求失败，请联系管理员处理。",
                "OcrServiceImpl_005", APPID));
    }

    /**
     * Reads the temp file and returns its plain text. A doc suffix only logs and returns an empty
     * string. A docx file is opened as an OPC package and read with XWPFWordExtractor, with
     * InvalidFormatException rethrown as IOException. Any other suffix throws KDBizException. The
     * input stream is closed by try-with-resources in every branch.
     */
    private String getWordContent(String tempPath, String suffixStr) throws IOException {
        String docContent = "";
        try (InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath)) {
            if ("doc".equalsIgnoreCase(suffixStr)) {
                // doc格式文件暂时无法支持
                logger.info("doc格式文件暂不支持。");
            } else if ("docx".equalsIgnoreCase(suffixStr)) {
                try {
                    OPCPackage opcPackage = OPCPackage.open(fileIn);
                    XWPFDocument xwpfDocument = new XWPFDocument(opcPackage);
                    XWPFWordExtractor xwpfWordExtractor = new XWPFWordExtractor(xwpfDocument);
                    docContent = xwpfWordExtractor.getText();
                } catch (InvalidFormatException e) {
                    // 获取易读异常
                    throw new IOException(e.toString(), e);
                }
            } else {
                // 不应该走到这里 前面得校验文件类型、
                throw new KDBizException(ResManager.loadKDString("不支持的文件格式，请核实后再试。",
                        "OcrServiceImpl_030", APPID));
            }
        }
        return docContent;
    }

    /**
     * Checks in order: a non-empty URL, its existence in the attachment service, then non-empty
     * terms. The first failure throws a KDBizException built from a message alone, without an
     * ErrorCode argument.
     */
    private void validParamForRedClause(String url, String terms) {
        if (StringUtils.isEmpty(url)) {
            // 文件不存在 提示重新上传
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。",
                    "OcrServiceImpl_001", APPID));
        }
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            // 文件不存在 提示重新上传
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。",
                    "OcrServiceImpl_001", APPID));
        }
        if (StringUtils.isEmpty(terms)) {
            // terms为空 提示参数有误
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。",
                    "OcrServiceImpl_002", APPID));
        }
    }

    /**
     * 视觉识别微服务调用入口
     */
    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType) {
        //起始时间
        long beginServiceMillon = System.currentTimeMillis();
        //调用方式C 固定使用cvp_template作为业务对象
        if ("C".equals(invokeType)) {
            // Invoke type C always records its call against cvp_template, whatever the caller
            // passed, and getValidMessage skips the business-object checks for it.
            businessObject = "cvp_template";
        }
        //判断参数
        AlgoResultData resultData = validParams(invokeType, businessObject, templateNumber, imageData);
        // A fresh UUID, not the context trace id, keys the license check, the algorithm request
        // and the error results below. Validation failures from validParams carry the context
        // trace id instead.
        String traceId = UUID.randomUUID().toString();
        // Main OCR flow, entered only when the parameters are valid. It strips a known data-URL
        // prefix, saves the decoded bytes as a temp file, checks the type and picks the request
        // shape from the template number. It then counts pages, checks the license for that many
        // units, calls the algorithm, and confirms or releases the count. Invalid parameters skip
        // all of this and return without an API record.
        if (resultData == null) {
            // Logs at most the first 35 characters of the payload.
            logger.info(String.format("base64图像内容前部分:%s", imageData.substring(0, Math.min(35, imageData.length()))));
            String tempFileId = kd.bos.util.StringUtils.getEmpty();
            // 默认存 预置
            SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
            int pageNum = 0;
            long start = System.currentTimeMillis();
            try {
                // Only PNG, JPEG and PDF data-URL prefixes are stripped. Any other "...;base64,"
                // prefix is rejected as an unsupported type, and a payload with no prefix is
                // treated as plain base64. replaceAll removes every occurrence of the literal,
                // which contains no characters with special regex meaning.
                if (imageData.startsWith("data:image/png;base64,")) {
                    imageData = imageData.replaceAll("data:image/png;base64,", "");
                } else if (imageData.startsWith("data:image/jpeg;base64,")) {
                    imageData = imageData.replaceAll("data:image/jpeg;base64,", "");
                } else if (imageData.startsWith("data:application/pdf;base64,")) {
                    imageData = imageData.replaceAll("data:application/pdf;base64,", "");
                } else if (imageData.contains(";base64,")) {
                    String notSuitStr = ResManager.loadKDString("传递的文件类型不支持,请检查传递的文件类型是否正确。", "OcrServiceImpl_001", APPID);
                    return SerializationUtils.toJsonString(new AlgoResultData(traceId, ResCode.PARAM_ERROR, notSuitStr, null));
                }
                // 存临时文件再判断
                tempFileId = saveTempfile(imageData);
                try {
                    // A type failure returns at once with PARAM_ERROR. The finally block still
                    // removes the temp file, and no license call is made.
                    CommonUtil.validFileType(tempFileId, OcrServiceImpl.SUPPORTFILETYPES);
                } catch (KDBizException e) {
                    logger.error("校验异常处理：", e);
                    String message = e.getMessage();
                    message = StringUtils.isEmpty(message) ? "文件校验异常，请联系管理员处理。" : message;
                    resultData = new AlgoResultData(traceId, ResCode.PARAM_ERROR,
                            message, null);
                    return SerializationUtils.toJsonString(resultData);
                }
                logger.info(String.format("调用API-distinguishOcrImage: traceId: %s ", traceId));
                // Defaults for preset templates: render page 1 of a PDF, use form key imageData,
                // use the preset request type. Each case below overrides only what differs.
                OcrHandleTypeEnum handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                String paramKey = "imageData";
                int requestType = AlgoParam.REQUEST_TYPE_PRESET;
                // templateNumber cannot be null here, because getValidMessage rejects an empty one
                // before this point.
                switch (templateNumber) {
                    case "OPM-PaymentRecord":
                    case "OPM-Passport":
                    case "OPM-DrivingLicenseFront":
                    case "OPM-Diploma":
                    case "OPM-CertificateOfDegree":
                    case "OPM-CertificateOfResignation":
                        paramKey = "imageData";
                        requestType = AlgoParam.REQUEST_TYPE_PRESET;
                        break;

                    // Table templates keep a PDF as it is instead of rendering its first page.
                    case "OPM-GeneralTable":
                    case "OPM-StatesmentRec":
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                        break;

                    // Whole-document table recognition: a PDF is split into chunks and every page
                    // is recognised.
                    case "OPM-GeneralTablePreset":
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ALLPAGES;
                        break;

                    case "OPM-GeneralSpotting":
                        paramKey = "ocrGeneral";
                        break;

                    case "OPM-Invoice":
                        paramKey = "file";
                        break;

                    case "OPM-BankReceipt":
                        paramKey = "bankTicket";
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                        break;

                    case "OPM-BankCard":
                        paramKey = "bank";
                        break;

                    case "OPM-IdCardBack":
                        paramKey = "BACK";
                        break;

                    case "OPM-IDCardFront":
                        paramKey = "FRONT";
                        break;

                    // Any number not listed is a custom template. It must exist in cvp_template
                    // with an algoid, otherwise resultData becomes an error and the recognition
                    // block below is skipped without any license call. License usage for custom
                    // templates is reported as SELFDESIGNTEMPLATE.
                    default:
                        // 自定义模板走的是这个流程 需要判断算法是否已经完成和上传。是否可以使用。
                        sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
                        resultData = valiadCustomTemplate(templateNumber, traceId);
                        requestType = AlgoParam.REQUEST_TYPE_CUSTOM;
                        paramKey = "imageBase64";
                        break;

                }
                if (resultData == null) {
                    // 计算页码数及处理方式
                    Map<String, Object> map = calculatePgNumAndType(tempFileId, handleTypeEnum);
                    if (!map.isEmpty()) {
                        pageNum = (int) map.get("pageNum");
                        handleTypeEnum = (OcrHandleTypeEnum) map.get("handleType");
                        // 如果页码小于1 联系管理员
                        if (pageNum < 1) {
                            throw new KDBizException(new ErrorCode(String.valueOf(ResCode.ERROR), ERROR_TIPS));
                        }
                    }
                    // 校验许可是否能正常使用
                    if (pageNum < 1) {
                        // 请联系管理员
                        throw new KDBizException(new ErrorCode(String.valueOf(ResCode.ERROR),
                                ResManager.loadKDString("许可消耗数量异常,请联系管理员处理。", "OcrServiceImpl_02",
                                        APPID)));
                    }
                    // The license is checked under the template number for pageNum units. For
                    // example, a 12-page PDF under OPM-GeneralTablePreset checks 12 units.
                    boolean licenseCheckFlag = LicenseUtils.checkLicense(pageNum, templateNumber, traceId);
                    if (!licenseCheckFlag) {
                        throw new KDBizException(new ErrorCode(String.valueOf(ResCode.NO_COUNT_AUTHORITY), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03",
                                APPID)));
                    }
                    // Only a result with code 0 confirms the count. Any other result, and both
                    // catch blocks, release it with false.
                    resultData = requestAlgoForResult(imageData, tempFileId, paramKey, templateNumber, traceId, requestType, handleTypeEnum);
                    LicenseUtils.ensureCallNumToAlgo(resultData != null && resultData.getErrorCode() == 0, traceId, sourceTypeEnum);

                }
            } catch (KDBizException be) {
                // The business exception's numeric code becomes the response code, falling back to
                // ResCode.ERROR when it has none.
                String message = be.getMessage();
                ErrorCode errorCode = be.getErrorCode();
                resultData = new AlgoResultData(traceId, errorCode != null && !StringUtils.isEmpty(errorCode.getCode()) ? Integer.parseInt(errorCode.getCode())
                        : ResCode.ERROR, message, null);
                LicenseUtils.ensureCallNumToAlgo(false, traceId, sourceTypeEnum);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, be);
            } catch (Exception e) {
                // 异常自定义由云平台响应，目前返回易读异常
                String message = ResManager.loadKDString(String.format("模版：%s 识别异常，%s ，", templateNumber, e.getMessage()), "OcrServiceImp_04", APPID);
                resultData = new AlgoResultData(traceId, ResCode.ERROR, message, null);
                LicenseUtils.ensureCallNumToAlgo(false, traceId, sourceTypeEnum);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, e);
            } finally {
                // 删除临时文件
                LocalTempFileCache.remove(tempFileId);
            }
            // Call time covers only the recognition block, not parameter validation. The two table
            // templates return here without an API record, and early prefix or type errors have
            // already returned above without one.
            long end = System.currentTimeMillis();
            //表格识别不记录调用信息
            if ("OPM-GeneralTable".equals(templateNumber) || "OPM-StatesmentRec".equals(templateNumber)) {
                return SerializationUtils.toJsonString(resultData);
            } else if (resultData != null) {
                //调用是设置调用信息
                setApiInfo(businessObject, templateNumber, resultData, invokeType, end - start);
            } else {
                logger.error("调用返回的对象为空。。。key:resultData");
            }
        }
        logger.info(traceId + " traceId-调用云平台算法识别结束 ");
        logger.info("结束请求。耗时：" + (System.currentTimeMillis() - beginServiceMillon));
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * Decides the page count and final handle type from the temp file. An empty result from
     * validFileType against pdf means the file is handled as a PDF. Under TYPE_PDF_ALLPAGES its
     * pages are counted: fewer than 1 or more than PDF_PAGENUM_MAX is an error, and exactly one
     * page switches the type to TYPE_PDF_FIRSTPAGE. Under other handle types a PDF counts as one
     * page. A non-empty result means an image, counted as one page with TYPE_IMG.
     */
    private Map<String, Object> calculatePgNumAndType(String tempFileId, OcrHandleTypeEnum handleTypeEnum) throws IOException {
        Map<String, Object> map = new HashMap<>();
        int pageNum;
        InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId);
        try {
            String result = StreamHandleUtils.validFileType(inputStream, "pdf");
            if (StringUtils.isEmpty(result)) {
                // pdf全部页也需要获取整个文件的页码数
                if (handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ALLPAGES) {
                    //文件为pdf 需要校验pdf页码是否超过pdf最大数
                    pageNum = getPdfPage(tempFileId, inputStream);
                    if (pageNum < 1) {
                        //请联系管理员
                        logger.error("获取pdf页码数异常。");
                        throw new KDBizException(new ErrorCode(String.valueOf(ResCode.ERROR), ERROR_TIPS));
                    }
                    // 页码不能超过系统默认的最大值
                    if (pageNum > Integer.parseInt(PDF_PAGENUM_MAX)) {
                        throw new KDBizException(new ErrorCode(String.valueOf(ResCode.PARAM_ERROR),
                                ResManager.loadKDString("文件页数超过系统默认的最大值", "OcrServiceImpl_2", APPID) +
                                        PDF_PAGENUM_MAX + ResManager.loadKDString("，请确认后重新尝试。", "OcrServiceImpl_3", APPID)));
                    }
                    if (pageNum == 1) {
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                    }
                } else {
                    pageNum = 1;
                }
            } else {
                pageNum = 1;
                handleTypeEnum = OcrHandleTypeEnum.TYPE_IMG;
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        map.put("pageNum", pageNum);
        map.put("handleType", handleTypeEnum);
        return map;
    }

    /**
     * Decodes the base64 text to bytes, stores them under a new local temp id and closes the
     * decoded stream afterwards.
     */
    private String saveTempfile(String imageData) throws IOException {
        try (InputStream inputStream = OcrControlUtils.getByteArrayInputStreamByBase64(imageData)) {
            return LocalTempFileCache.saveToLocalTempPath(inputStream);
        }
    }

    /**
     * Counts pages from the same stream used for the type check. When that gives less than 1, the
     * count is repeated on a fresh stream opened from the temp file.
     */
    private int getPdfPage(String tempfileId,InputStream inputStream) throws IOException {
        int total = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(inputStream);
        // 读取页码失败时从临时文件重新读取
        if (total < 1) {
            try (InputStream localTempinputStream = LocalTempFileCache.getInputStream(tempfileId)) {
                total = CommonUtil.validOrGetPdfNum(localTempinputStream);
            }
            logger.info("记录修正之后的pdf文件页码数：" + total);
        }
        return total;
    }

    /**
     * Prepares the payload for each handle type and posts it through httpAlgo. Whole-PDF mode
     * returns straight from handleAllPdf. ORIGIN sends the caller's base64 unchanged. FIRSTPAGE
     * renders page 1 to an image and sends it compressed, and IMG sends the compressed image. The
     * temp-file stream and the derived streams are all closed before the request is made.
     */
    private AlgoResultData requestAlgoForResult(String imageData, String tempFileId, String paramKey, String templateNumber, String traceId, int requestType, OcrHandleTypeEnum typeEnum) throws Exception {
        logger.info(String.format("ocrHandleType:%s", typeEnum.getType()));
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            switch (typeEnum) {
                case TYPE_PDF_ALLPAGES: {
                    return handleAllPdf(inputStream, paramKey, templateNumber, requestType, traceId);
                }
                case TYPE_PDF_ORIGIN: {
                    //不对pdf文件做任何处理 直接转流调用算法进行识别
                    logger.info("pdf不做任何处理，传递给算法进行识别。");
                    break;
                }
                case TYPE_PDF_FIRSTPAGE: {
                    // Renders only the first page. An empty image list means nothing could be
                    // rendered, and it is reported as a missing file.
                    pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(inputStream);
                    //取第一页的图片
                    List<InputStream> picsList = OcrControlUtils.getImageInputStreamsByPdfInputStream(pdfFirstInputStream);
                    if (!picsList.isEmpty()) {
                        imageInputStream = picsList.get(0);
                        //文件转成base64在进行传算法
                        imageData = zipImageForBase64(imageInputStream, false);
                        logger.info("md5:{},imageData:{}", DigestUtils.md5Hex(imageData), imageData);
                        break;
                    }
                    throw new KDBizException("文件不存在，请核实无误后重试。");
                }
                case TYPE_IMG: {
                    // 文件转成base64在进行传算法
                    imageData = zipImageForBase64(inputStream, true);
                    logger.info("图片压缩md5:{},imageData:{}", DigestUtils.md5Hex(imageData), imageData);
                    break;
                }
                default: {
                    // 未知的处理方式
                    throw new KDBizException(new ErrorCode(String.valueOf(ResCode.PARAM_ERROR), ResManager.loadKDString("未知错误，请联系管理员处理。", "OcrServiceImpl_05",
                            APPID)));
                }
            }
        } finally {
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
        }
        return httpAlgo(paramKey, imageData, templateNumber, traceId, requestType);
    }

    /**
     * Splits the PDF into local files of PDF_SPLIT_SIZE pages each, keyed from the template number
     * plus trace id, and processes them through batchHandlerPdf. The files are removed in finally
     * even when processing throws.
     */
    private AlgoResultData handleAllPdf(InputStream inputStream, String paramKey, String templateNumber, int requestType
            , String traceId ) throws Exception {
        List<String> pdfLocalIds = new ArrayList<>();
        try {
            String tempfileId = templateNumber.concat(traceId);
            pdfLocalIds = OcrControlUtils.splitPdfNew(inputStream, tempfileId, PDF_SPLIT_SIZE);
            // 多线程处理list里面的内容
            return batchHandlerPdf(pdfLocalIds, paramKey, templateNumber, requestType, traceId);
        } finally {
            batchRemoveLocalFile(pdfLocalIds);
        }
    }

    /**
     * Builds one request entity per page image, keeping the page order.
     */
    private List<HttpEntity> batchWrapRequestParam(List<String> imageDatas, String paramKey, String templateNumber) {
        List<HttpEntity> list = new ArrayList<>(imageDatas.size());
        for (String imageData : imageDatas) {
            list.add(setEntity(paramKey, imageData, templateNumber));
        }
        return list;
    }

    /**
     * Sends each page of one chunk in turn and collects one OcrGTPresetVO per page into a
     * JSONArray. The first null or non-zero result stops the loop and returns that code and
     * description with empty data. Only the first element of each page's data array is kept. Page
     * numbers continue from the chunk base: with PDF_SPLIT_SIZE 10, chunk 2 numbers its pages 20,
     * 21, 22 and so on. An empty page list counts as success with empty-string data.
     */
    private AlgoResultData batchRequestAlgo(int splitNum, List<HttpEntity> list, String templateNumber, int requestType
            , String traceId) throws Exception {
        AlgoResultData resultData = new AlgoResultData();
        resultData.setErrorCode(0);
        resultData.setRequestId(traceId);
        if (list == null || list.isEmpty()) {
            resultData.setData("");
            resultData.setDescription("请求成功");
            return resultData;
        }
        HttpEntity httpEntity = null;
        for (int i = 0; i < list.size(); i++) {
            httpEntity = list.get(i);
            AlgoResultData result = requestAlgo(templateNumber, traceId, httpEntity, requestType);
            // 算法识别失败 直接返回错误结果
            if (result == null || result.getErrorCode() != 0) {
                wrapErrorRequest(resultData, result);
                return resultData;
            } else {
                JSONArray objectArr = JSON.parseArray(String.valueOf(result.getData()));
                OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
                // On the first page resultData has no data yet, so parsing is expected to give
                // null and the base page number is set. Each later page takes the last stored
                // number plus one.
                JSONArray totalArr = JSON.parseArray(String.valueOf(resultData.getData()));
                if (totalArr == null) {
                    totalArr = new JSONArray();
                    // 第一次设置页码
                    gtPresetVO.setPageNumber(splitNum * PDF_SPLIT_SIZE);
                } else {
                    OcrGTPresetVO oldGTPPresetVO = JSON.parseObject(String.valueOf(totalArr.get(totalArr.size() - 1)), OcrGTPresetVO.class);
                    int pageNumber = oldGTPPresetVO.getPageNumber();
                    gtPresetVO.setPageNumber(pageNumber + 1);
                }
                totalArr.add(gtPresetVO);
                resultData.setData(totalArr);
            }
        }
        return resultData;
    }

    /**
     * Copies a failed page's code and description, or ResCode.ERROR and a fixed message when the
     * result is null, and clears the data.
     */
    private void wrapErrorRequest(AlgoResultData resultData, AlgoResultData result) {
        resultData.setErrorCode(result != null ? result.getErrorCode() : ResCode.ERROR);
        resultData.setData("");
        resultData.setDescription(result != null ? result.getDescription() : "请求失败，请稍后再试。");
    }

    // 批量删除临时文件
    private void batchRemoveLocalFile(List<String> localDirs) {
        // Skips the cache call for a null or empty list, which is what remains when the split
        // threw before returning any ids.
        if (localDirs != null && !localDirs.isEmpty()) {
            LocalTempFileCache.batchRemove(localDirs);
        }
    }

    /**
     * Runs one RequestAlgoSync per chunk on the shared pool, each with its own parameter map and
     * its own trace id for the algorithm requests. result.get() is called right after each submit,
     * so each chunk finishes before the next is submitted and resultDataList stays in chunk order.
     * Each call counts the latch down once, so await returns after all chunks. An interrupt there,
     * or an empty chunk list, gives errorResult.
     */
    private AlgoResultData batchHandlerPdf(List<String> pdfLocalIds, String paramKey, String templateNumber, int requestType
            , String traceId ) throws InterruptedException, ExecutionException {
        if (pdfLocalIds != null && !pdfLocalIds.isEmpty()) {
            int size = pdfLocalIds.size();
            List<AlgoResultData> resultDataList = new ArrayList<>(size);
            // 阻塞主线程
            CountDownLatch cdl = new CountDownLatch(size);
            Map<String, Object> map = null;
            for (int i = 0; i < pdfLocalIds.size(); i++) {
                map = new HashMap<>();
                //分任务id
                String relateTraceId = UUID.randomUUID().toString().replace("-", "");
                //扔到线程池
                map.put("splitNum", i);
                map.put("localId", pdfLocalIds.get(i));
                map.put("paramKey", paramKey);
                map.put("templateNumber", templateNumber);
                map.put("requestType", requestType);
                map.put("traceId", traceId);
                map.put("countDownLatch", cdl);
                map.put("relateTraceId", relateTraceId);
                logger.info("主任务traceId:{},分任务traceId:{}", traceId, relateTraceId);
                ThreadPool threadPool = ThreadUtils.get();
                Future<AlgoResultData> result = threadPool.submit(new RequestAlgoSync(map));
                resultDataList.add(result.get());
            }
            try {
                cdl.await();
            } catch (InterruptedException e) {
                logger.error("等待请求结果失败", e);
                return errorResult(traceId);
            }
            //整合请求结果
            return constructResult(resultDataList, traceId);
        } else {
            logger.error("获取转换和压缩后的图片集合为空。");
            return errorResult(traceId);
        }
    }

    /**
     * Generic failure result with null data, used when chunk results are missing or the wait is
     * interrupted.
     */
    private AlgoResultData errorResult(String traceId) {
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        resultData.setErrorCode(ResCode.ERROR);
        resultData.setDescription("系统异常，请稍后再试。");
        resultData.setData(null);
        return resultData;
    }

    /**
     * Merges the chunk results into one array. A null chunk gives errorResult, and a chunk with a
     * non-zero code is returned as is with the main trace id. The first chunk's pages are copied
     * in. Each later chunk is appended when its first page number is greater than the last stored
     * one, otherwise it is placed in front. For example, stored pages 0 to 9 followed by a chunk
     * starting at 10 gives pages 0 to 19.
     */
    private AlgoResultData constructResult(List<AlgoResultData> resultDataList, String traceId) {
        JSONArray arr = new JSONArray();
        if (resultDataList == null || resultDataList.isEmpty()) {
            return errorResult(traceId);
        }
        for (AlgoResultData resultData : resultDataList) {
            //不成功直接返回给前端错误信息
            if (resultData == null) {
                return errorResult(traceId);
            }
            if (resultData.getErrorCode() != 0) {
                resultData.setRequestId(traceId);
                return resultData;
            }
            JSONArray objectArr = JSON.parseArray(String.valueOf(resultData.getData()));
            if (arr.isEmpty()) {
                arr.addAll(objectArr);
            } else {
                OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(arr.get(arr.size() - 1)), OcrGTPresetVO.class);
                int lastPageNumber = gtPresetVO.getPageNumber();
                OcrGTPresetVO gtPresetVO1 = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
                int dataPageNumber = gtPresetVO1.getPageNumber();
                if (lastPageNumber < dataPageNumber) {
                    arr.addAll(objectArr);
                } else {
                    JSONArray objects = new JSONArray();
                    objects.addAll(objectArr);
                    objects.addAll(arr);
                    arr = objects;
                }
            }
        }
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        resultData.setDescription("请求成功");
        resultData.setErrorCode(0);
        resultData.setData(arr);
        return resultData;
    }

    /**
     * 分任务处理
     */
    private class RequestAlgoSync implements Callable<AlgoResultData> {
        /**
         * Parameters for one chunk, read back by key in call. Numbers are stored boxed and parsed
         * again from their string form.
         */
        private Map<String, Object> map;

        RequestAlgoSync(Map<String, Object> param) {
            map = param;
        }

        @Override
        public AlgoResultData call() throws Exception {
            // Renders every page of one chunk, compresses each to base64 and sends them through
            // batchRequestAlgo under the chunk's own trace id. Any exception is logged and the
            // chunk returns null, which constructResult turns into an overall error. The latch is
            // counted down in finally, so the waiting thread is released on every outcome.
            int splitNum = Integer.parseInt(String.valueOf(map.get("splitNum")));
            String localId = String.valueOf(map.get("localId"));
            String paramKey = String.valueOf(map.get("paramKey"));
            String templateNumber = String.valueOf(map.get("templateNumber"));
            int requestType = Integer.parseInt(String.valueOf(map.get("requestType")));
            String traceId = String.valueOf(map.get("traceId"));
            String relateTraceId = String.valueOf(map.get("relateTraceId"));
            CountDownLatch cdl = (CountDownLatch) map.get("countDownLatch");
            AlgoResultData resultData = null;
            logger.info("任务开始...分任务traceid:{},主任务traceid:{}", relateTraceId, traceId);
            List<String> list = new ArrayList<>();
            try (InputStream inputStream = LocalTempFileCache.getInputStream(localId)) {
                //pdf转图片
                List<InputStream> imageInputStreamList = OcrControlUtils.getImageInputStreamsByPdfInputStream(inputStream);
                if (imageInputStreamList != null && !imageInputStreamList.isEmpty()) {
                    for (InputStream imageInputStream : imageInputStreamList) {
                        // 压缩并包装成base64
                        list.add(zipImageForBase64(imageInputStream, false));
                    }
                }
                // 调用算法结果集合
                resultData = batchRequestAlgo(splitNum
                        , batchWrapRequestParam(list, paramKey, templateNumber), templateNumber, requestType, relateTraceId);
            } catch (Exception e) {
                logger.error("转换、压缩pdf出错", e);
                // 不能影响其他的线程提取和处理
            } finally {
                cdl.countDown();
            }
            return resultData;
        }
    }

    /**
     * Compresses the image stream and returns it as base64. The validExcept flag is passed to
     * OcrControlUtils unchanged, and the compressed stream is closed afterwards.
     */
    private String zipImageForBase64(InputStream inputStream, boolean validExcept) throws IOException {
        try (InputStream zipImageInputStream = OcrControlUtils.getZipImageInputStream(inputStream, validExcept)) {
            return OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
        }
    }

    /**
     * Null means valid. Otherwise it returns a PARAM_ERROR result with the first failing message
     * and the context trace id.
     */
    private AlgoResultData validParams(String invokeType, String businessObject, String templateNumber, String imageData) {
        String message = getValidMessage(invokeType, businessObject, templateNumber, imageData);
        if (StringUtils.isNotEmpty(message)) {
            return new AlgoResultData(RequestContext.get().getTraceId(), ResCode.PARAM_ERROR, message);
        }
        return null;
    }

    /**
     * Checks in order and returns the first message that applies. For invoke types other than C,
     * the business object must be non-empty and resolve to an entity type, and a lookup exception
     * counts as not found. Then the template number must be non-empty, then the image data. Null
     * means every check passed.
     */
    private String getValidMessage(String invokeType, String businessObject, String templateNumber, String imageData) {
        if (!"C".equals(invokeType)) {
            if (StringUtils.isEmpty(businessObject)) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrServiceImp_07", APPID);
            }
            MainEntityType entityType = null;
            try {
                entityType = MetadataServiceHelper.getDataEntityType(businessObject);
            } catch (Exception e) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrServiceImp_08", APPID);
            }
            if (entityType == null) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrServiceImp_08", APPID);
            }
        }
        if (StringUtils.isEmpty(templateNumber)) {
            return ResManager.loadKDString("参数:templateNumber 模板编码 为空 ", "OcrServiceImp_09", APPID);
        }
        if (StringUtils.isEmpty(imageData)) {
            return ResManager.loadKDString("参数:imageData 图片Base64 为空 ", "OcrServiceImp_10", APPID);
        }
        return null;
    }

    /**
     * Builds the entity for the parameter key and posts it to the template's endpoint.
     */
    private AlgoResultData httpAlgo(String paramKey, String imageData, String templateNumber, String traceId, int requestType) throws Exception {
        HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber);
        return requestAlgo(templateNumber, traceId, httpEntity, requestType);
    }

    /**
     * 设置算法请求参数
     *
     * @param paramKey       参数值
     * @param imageData      图片base64
     * @param templateNumber 模板编码
     * @return
     */
    private HttpEntity setEntity(String paramKey, String imageData, String templateNumber) {
        // Maps the internal parameter key to the wire format. imageData, ocrGeneral and bankTicket
        // send form-encoded base64, the last two under the field name imageBase64. imageBase64
        // adds the custom template's ocrId. bank sends imageData, and BACK and FRONT add a
        // cardSide field with that value. file decodes the base64 and sends it as a multipart
        // part. Any other key returns null.
        HttpEntity httpEntity = null;
        if ("imageData".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, paramKey);
        } else if ("ocrGeneral".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, "imageBase64");
        } else if ("file".equals(paramKey)) {
            //发票识别接口的文件需要解码, 用流上传文件。
            InputStream in = null;
            try {
                in = OcrControlUtils.getByteArrayInputStreamByBase64(imageData);
                httpEntity = getHttpEntity(in, paramKey);
            } finally {
                StreamHandleUtils.closeResource(in);
            }
        } else if ("imageBase64".equals(paramKey)) {
            //自定义模板 需要带上算法id
            httpEntity = getHttpEntity(imageData, paramKey, templateNumber);
        } else if ("bank".equals(paramKey)) {
            List<NameValuePair> list = new ArrayList<>(3);
            list.add(new BasicNameValuePair("imageData", imageData));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        } else if ("BACK".equals(paramKey) || "FRONT".equals(paramKey)) {
            List<NameValuePair> list = new ArrayList<>(3);
            list.add(new BasicNameValuePair("cardSide", paramKey));
            list.add(new BasicNameValuePair("imageData", imageData));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        } else if ("bankTicket".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, "imageBase64");
        }
        return httpEntity;
    }

    /**
     * 调用算法接口
     *
     * @param templateNumber
     * @param traceId
     * @param httpEntity
     * @return
     * @throws Exception
     */
    private AlgoResultData requestAlgo(String templateNumber, String traceId, HttpEntity httpEntity, int requestType) throws Exception {
        // The endpoint comes from AlgoApiEnum for the template number. Numbers without an entry,
        // custom templates included, go to /template/recognize. The raw reply is converted by
        // OcrDistinguisUtils using the template number and request type.
        String api = AlgoApiEnum.getValue(templateNumber);
        if (StringUtils.isEmpty(api)) {
            api = "/template/recognize";
        }
        long beginMillis = System.currentTimeMillis();
        logger.info("开始请求算法。。。" + beginMillis);
        String respStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(api, httpEntity, traceId);
        logger.info("结束算法请求...耗时：" + (System.currentTimeMillis() - beginMillis));
        logger.info(traceId + " traceId-视觉识别开放平台API调用 结束- templateNumber:" + templateNumber + " - api:" + api);

        return OcrDistinguisUtils.getAlgoResultData(templateNumber, requestType, respStr);
    }

    /**
     * 判断模板 是否已部署 是否存在
     *
     * @param templateNumber
     * @return
     */
    public AlgoResultData valiadCustomTemplate(String templateNumber, String traceId) {
        // Returns null only when the cached cvp_template record exists and has a non-empty algoid.
        // An unpublished or missing template gives PARAM_OCR_ISSUE_ERROR with the template number
        // in the message.
        DynamicObject template = OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber);
        if (template != null) {
            String ocrId = template.getString("algoid");
            if (StringUtils.isEmpty(ocrId)) {
                String message = ResManager.loadKDString(templateNumber + " 自定义模板未发布,请先发布。", "OcrServiceImp_11", APPID);
                return new AlgoResultData(traceId, ResCode.PARAM_OCR_ISSUE_ERROR, message, null);
            }
            return null;
        }
        String message = ResManager.loadKDString(templateNumber + " 自定义模板不存在。", "OcrServiceImp_12", APPID);
        return new AlgoResultData(traceId, ResCode.PARAM_OCR_ISSUE_ERROR, message, null);
    }

    /**
     * 记录调用信息
     * @param businessObject
     * @param templateNumber
     * @param resultData
     * @param invokeType
     * @param callTime
     */
    public void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType, long callTime) {
        // Saves one cvp_api_invoke_info row with the call time, error code, trace id, template,
        // calling business object and its display name, current user and invoke type. A template
        // not found in the cache is stored with id 0 and an empty name.
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
        RequestContext rc = RequestContext.get();
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        // For invoke type C the business object here is cvp_template, set at the start of
        // ocrImage.
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", resultData.getErrorCode());
        // Stores the request context's trace id, not the UUID that ocrImage used for the algorithm
        // call.
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * Builds a UTF-8 form body with the data under keyParam. When a template number is given,
     * ocrId from the template's algoid is added first. For example, template T with algoid 7 and
     * key imageBase64 gives ocrId=7 followed by imageBase64=data.
     */
    public HttpEntity getHttpEntity(String imageData, String keyParam, String templateNumber) {
        List<NameValuePair> list = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(templateNumber)) {
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            String ocrId = template.getString("algoid");
            list.add(new BasicNameValuePair("ocrId", ocrId));
        }
        list.add(new BasicNameValuePair(keyParam, imageData));
        return new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
    }

    /**
     * Same form body, without ocrId.
     */
    public HttpEntity getHttpEntity(String imageData, String base64) {
        return getHttpEntity(imageData, base64, null);
    }

    /**
     * Wraps the stream as a multipart part named paramName, with a file name made of the current
     * time in milliseconds plus .png. The stream is read only when the entity is written.
     */
    public static HttpEntity getHttpEntity(InputStream fileIn, String paramName) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        InputStreamBody bin = new InputStreamBody(fileIn, new Date().getTime() + ".png");
        multipartEntityBuilder.addPart(paramName, bin);
        return multipartEntityBuilder.build();
    }
}
