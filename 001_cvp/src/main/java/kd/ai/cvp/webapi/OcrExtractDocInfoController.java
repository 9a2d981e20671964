/*
 * Exposes two OpenAPI endpoints under /docExtract: a POST that sends a file URL and two extraction
 * flags to the OCR service, and a GET that queries by a task id string. Each endpoint logs its
 * input with the request trace id and creates a new OcrServiceImpl. Each then maps the JSON string
 * it gets back in the same way: errorCode 0 becomes success carrying the data field, and any other
 * code becomes a failure with that code and the reply's description. The POST parses data into a
 * Long, while the GET returns it unchanged.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.ie.ComplexExtractVO;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

@ApiController(value = "cvp", desc = "苍穹提取文档内容")
@ApiMapping("/docExtract")
public class OcrExtractDocInfoController {
    private static final Log log = LogFactory.getLog(OcrExtractDocInfoController.class);

    @ApiPostMapping(value = "/complexDocExtract",desc = "复杂文档提取接口")
    public CustomApiResult<Long> extractDoc(@ApiRequestBody ComplexExtractVO vo){
        // The trace id comes from the current request context, so this call's log lines can be
        // matched up.
        String traceId = RequestContext.get().getTraceId();
        // A missing body fails with PARAM_ERROR before anything is logged or the service is
        // called.
        if(vo == null){
            return CustomApiResult.fail(String.valueOf(ResCode.PARAM_ERROR),ResManager.loadKDString("请求数据为空，请检查调用信息是否正常。", "OcrExtractDocInfoController_0", "ai-cvp-plugin"));
        }
        log.info("视觉识别-复杂文档提取接口开始，入参：{},traceId:{}", JSON.toJSONString(vo),traceId);
        String fileUrl =  vo.getFileUrl();
        boolean extractTable = vo.getExtractTable();
        boolean extractImageInDoc = vo.getExtractImageInDoc();
        // A fresh service instance is made per call, and the controller keeps no state besides the
        // logger.
        OcrServiceImpl ocrService = new OcrServiceImpl();
        String result = ocrService.complexDocExtractForOpanAPI(fileUrl,extractTable,extractImageInDoc);
        // An empty reply or one without errorCode stays a failure.
        CustomApiResult<Long> resultApi = CustomApiResult.fail(String.valueOf(ResCode.ERROR), ResManager.loadKDString("请求失败", "OcrExtractDocInfoController_1", "ai-cvp-plugin"));
        if (StringUtils.isNotEmpty(result)) {
            JSONObject jsonObject = JSON.parseObject(result);
            // errorCode is read as an Integer, so a reply that lacks it leaves the default failure
            // in place.
            if (jsonObject != null && jsonObject.getInteger("errorCode") != null) {
                Integer errorCode = jsonObject.getInteger("errorCode");
                // Any non-zero value, negative included, is passed on as text: for example, 5001
                // becomes failure code "5001" with the reply's description.
                if (errorCode != 0) {
                    String description = jsonObject.getString("description");
                    resultApi = CustomApiResult.fail(errorCode + "", description);
                } else {
                    Object data = jsonObject.get("data");
                    // data is turned into text and parsed as a long, so either 12345 or "12345"
                    // gives 12345.
                    resultApi = CustomApiResult.success(Long.parseLong(data.toString()));
                    resultApi.setMessage("请求成功");
                }
            }
        }
        return resultApi;
    }

    @ApiGetMapping(value = "/queryExtractResult",desc = "查询提取结果接口")
    public CustomApiResult<Object> queryExtractResult(@ApiParam(value = "任务id") String taskId){
        String traceId = RequestContext.get().getTraceId();
        log.info("视觉识别-复杂文档提取-查询接口开始，入参：{},traceId:{}", taskId,traceId);
        OcrServiceImpl ocrService = new OcrServiceImpl();
        String result = ocrService.queryComplexDocExtractInfo(taskId);
        CustomApiResult<Object> resultApi = CustomApiResult.fail(String.valueOf(ResCode.ERROR), ResManager.loadKDString("请求失败", "OcrExtractDocInfoController_1", "ai-cvp-plugin"));
        if (StringUtils.isNotEmpty(result)) {
            JSONObject jsonObject = JSON.parseObject(result);
            if (jsonObject != null && jsonObject.getInteger("errorCode") != null) {
                Integer errorCode = jsonObject.getInteger("errorCode");
                if (errorCode != 0) {
                    String description = jsonObject.getString("description");
                    resultApi = CustomApiResult.fail(errorCode + "", description);
                } else {
                    Object data = jsonObject.get("data");
                    // Unlike extractDoc, data is returned as the parsed JSON value with no
                    // conversion.
                    resultApi = CustomApiResult.success(data);
                }
            }
        }
        return resultApi;
    }
}
