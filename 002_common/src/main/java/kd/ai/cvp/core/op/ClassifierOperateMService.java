/*
 * Runs one file through classification and then recognition against the algorithm service. operate
 * reads the candidate template numbers from the classifier bill and turns the file into one base64
 * image. It posts the image with those numbers to the classify path and accepts only an answer
 * that names one of the candidates. recognize then uses the preset path from AlgoApiEnum or, for
 * other numbers, the custom path with the template's algoid. Every exception is caught in operate
 * and reported on the returned data instead of being thrown.
 */
package kd.ai.cvp.core.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 组合识别器：在识别器的候选模板（cvp_cls_info 分录 entryentity.templatenumber）中为文件分类，
 * 再用匹配的模板识别（预置模板走其算法接口，自建模板走 /template/recognize 并带绑定副本的 algoid）
 */
public class ClassifierOperateMService {

    /**
     * Shared instance; the class holds no per-call fields, only constants and the logger.
     */
    public static ClassifierOperateMService instance = new ClassifierOperateMService();

    /**
     * 算法服务的分类接口：参数 imageBase64（文件首页图片）、templateNumbers（候选模板编码，逗号分隔），
     * 返回 data.templateNumber
     */
    private static final String API_CLASSIFY = "/classifier/classify";

    /**
     * Recognition path for self-built templates, posted with the template's algoid and the image.
     */
    private static final String API_CUSTOM_RECOGNIZE = "/template/recognize";

    private static final String APPID = "ai-cvp-common";

    private static final Log log = LogFactory.getLog(ClassifierOperateMService.class);

    /**
     * 失败时 errorCode 为错误码、progress 为失败说明；成功时 errorCode 为空，data 为识别结果
     */
    public ClsMServiceSingleData operate(ClsTargetFile file, long classifierId) {
        // The result starts with the file's id and name, so even a failed call can be matched back
        // to its file.
        ClsMServiceSingleData result = new ClsMServiceSingleData();
        result.setFileId(file.getFileId());
        result.setFileName(file.getFileName());
        // One trace id from the request context goes to every post and to the log line.
        String traceId = RequestContext.get().getTraceId();
        try {
            List<String> numbers = getTemplateNumbers(classifierId);
            // An empty candidate list fails before any file is read or any request is sent.
            if (numbers.isEmpty()) {
                throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.NO_CLASSIFIER_TEMPLATE),
                        ResManager.loadKDString("组合识别器未配置识别模板", "ClassifierOperateMService_0", APPID)));
            }
            // The same base64 image serves both classification and recognition, so the file is
            // read once.
            String base64 = getImageBase64(file);
            List<BasicNameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair(OcrCommon.AlgoParam.OCR_BASE64, base64));
            // Candidates are joined with commas, for example OPM-Invoice,OPM-Passport for two
            // rows.
            params.add(new BasicNameValuePair("templateNumbers", String.join(",", numbers)));
            AlgoResultData clsResult = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(API_CLASSIFY,
                    new UrlEncodedFormEntity(params, StandardCharsets.UTF_8), traceId), AlgoResultData.class);
            // checkResult turns a null body or a non-OK code into a KDBizException, which the
            // catch below copies into the result.
            checkResult(clsResult);
            // data must be a JSON object carrying templateNumber; any other shape leaves number
            // null.
            String number = clsResult.getData() instanceof JSONObject ? ((JSONObject) clsResult.getData()).getString("templateNumber") : null;
            // A null or unlisted answer fails with the same code as an empty candidate list, so
            // recognition never runs on a template outside the classifier.
            if (!numbers.contains(number)) {
                throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.NO_CLASSIFIER_TEMPLATE),
                        ResManager.loadKDString("未匹配到组合识别器中的识别模板", "ClassifierOperateMService_1", APPID)));
            }
            result.setTemplateNumber(number);
            log.info(String.format("组合识别 traceId:%s, 文件:%s, 匹配模板:%s", traceId, file.getFileName(), number));
            // recognize runs only after the match check, with the matched number and the same
            // image.
            AlgoResultData recResult = recognize(number, base64, traceId);
            checkResult(recResult);
            // data and progress are set only after both checks pass; errorCode stays unset on
            // success.
            result.setData(recResult.getData());
            result.setProgress(ResManager.loadKDString("识别完成", "ClassifierOperateMService_2", APPID));
        } catch (Exception e) {
            log.error("组合识别异常", e);
            // 业务异常带错误码时原样返回，其余为40000
            ErrorCode code = e instanceof KDBizException ? ((KDBizException) e).getErrorCode() : null;
            result.setErrorCode(code == null || StringUtils.isEmpty(code.getCode()) ? String.valueOf(OcrCommon.ResCode.ERROR) : code.getCode());
            result.setProgress(e.getMessage());
        }
        return result;
    }

    /**
     * Loads the classifier bill by id and collects the non-empty templatenumber values from its
     * entry rows in row order, keeping duplicates; a missing bill yields an empty list.
     */
    private List<String> getTemplateNumbers(long classifierId) {
        List<String> numbers = new ArrayList<>();
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
        if (classifier != null) {
            for (DynamicObject row : classifier.getDynamicObjectCollection("entryentity")) {
                if (StringUtils.isNotEmpty(row.getString("templatenumber"))) {
                    numbers.add(row.getString("templatenumber"));
                }
            }
        }
        return numbers;
    }

    /**
     * 按存储类型读取文件；pdf取首页渲染为图片，图片压缩后转base64
     */
    private String getImageBase64(ClsTargetFile file) throws Exception {
        // Both streams are declared outside the try so finally can close them; for a non-pdf file,
        // image is the same stream as in.
        InputStream in = null;
        InputStream image = null;
        try {
            in = CvpFileServiceUtils.getFileIn(file.getStorageType(), file.getFilePath());
            // The suffix check ignores case; any type other than pdf is passed on as an image.
            image = "pdf".equalsIgnoreCase(file.getFileType()) ? OcrControlUtils.getImageInputStreamByPDFInputStream(in) : in;
            return OcrControlUtils.getFileBase64ByIO(OcrControlUtils.getZipImageInputStream(image, true));
        } finally {
            StreamHandleUtils.closeResource(in);
            StreamHandleUtils.closeResource(image);
        }
    }

    private AlgoResultData recognize(String number, String base64, String traceId) throws Exception {
        // A non-empty path from AlgoApiEnum marks a preset template; the empty string sends the
        // number to the custom branch below.
        String api = AlgoApiEnum.getValue(number);
        if (StringUtils.isNotEmpty(api)) {
            // Only OPM-IdCardBack takes the back-side parameter, because it shares the ID card
            // path with the front; every other preset passes the front parameter.
            HttpEntity entity = PresetTemplateUtils.getPresetEntity(api, base64,
                    "OPM-IdCardBack".equals(number) ? OcrCommon.AlgoParam.PARAM_BACK : OcrCommon.AlgoParam.PARAM_FRONT);
            return OcrDistinguisUtils.getAlgoResultData(number, OcrCommon.AlgoParam.REQUEST_TYPE_PRESET,
                    OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(api, entity, traceId));
        }
        // The template is found by number through the binding cache; a missing bill and an empty
        // algoid both fail as unpublished, with the number in the message.
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", number);
        String ocrId = template == null ? "" : template.getString("algoid");
        if (StringUtils.isEmpty(ocrId)) {
            throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.PARAM_OCR_ISSUE_ERROR),
                    String.format(ResManager.loadKDString("%s 自定义模板未发布,请先发布。", "ClassifierOperateMService_3", APPID), number)));
        }
        // The form body carries the algoid and the image, in that order.
        List<BasicNameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair(OcrCommon.AlgoParam.OCRID, ocrId));
        params.add(new BasicNameValuePair(OcrCommon.AlgoParam.OCR_BASE64, base64));
        return OcrDistinguisUtils.getAlgoResultData(number, OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM, OcrHttpClientUtils
                .kdCloudHttpClientTraceIdPost(API_CUSTOM_RECOGNIZE, new UrlEncodedFormEntity(params, StandardCharsets.UTF_8), traceId));
    }

    /**
     * The null check comes first so getErrorCode is never called on a missing body; any code other
     * than OK becomes an exception carrying the service's code and description.
     */
    private void checkResult(AlgoResultData result) {
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("算法服务返回为空", "ClassifierOperateMService_4", APPID));
        }
        if (result.getErrorCode() != OcrCommon.ResCode.OK) {
            throw new KDBizException(new ErrorCode(String.valueOf(result.getErrorCode()), result.getDescription()));
        }
    }
}
