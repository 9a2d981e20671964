/*
 * Runs a preset-template recognition test. getPresetEntity shapes the request body for the given
 * interface path, OcrHttpClientUtils posts it with the current trace id, and the data in the reply
 * is matched against the constants of a field enum. The result lists every enum constant with its
 * key, label and recognized value, so a field the service did not return shows up with an empty
 * value instead of being left out.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrRecResponseVO;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * 预置模板识别：按接口路径组装请求，按字段枚举的key与名称整理识别结果
 */
public class PresetTemplateUtils {

    private static final Log log = LogFactory.getLog(PresetTemplateUtils.class);

    private PresetTemplateUtils() {
    }

    /**
     * 预置模板测试：图片base64发送到预置接口，返回的每个字段为 key、label（枚举名称）、value（识别值，无则空）。
     * 接口返回非0错误码时抛出其描述。
     */
    public static OcrRecResponseVO presetDistinguishTestNew(String apiPath, Class<? extends PersetEnum> fieldEnum, String base64) throws Exception {
        // 身份证正反面同一接口，按字段枚举区分
        String cardSide = IDCBEnum.class.equals(fieldEnum) ? OcrCommon.AlgoParam.PARAM_BACK : OcrCommon.AlgoParam.PARAM_FRONT;
        String traceId = RequestContext.get().getTraceId();
        // getPresetEntity runs before the request is sent, so a null apiPath fails in its switch
        // with a NullPointerException.
        String respStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(apiPath, getPresetEntity(apiPath, base64, cardSide), traceId);
        log.info(String.format("预置模板测试 traceId:%s, 接口:%s", traceId, apiPath));
        AlgoResultData result = JSON.parseObject(respStr, AlgoResultData.class);
        // A reply that parses to null yields null instead of a VO.
        if (result == null) {
            return null;
        }
        // Service errors surface with the service's own description as the message.
        if (result.getErrorCode() != OcrCommon.ResCode.OK) {
            throw new KDBizException(result.getDescription());
        }
        Object data = result.getData();
        // 表格等按页返回数组的接口取第一页
        if (data instanceof JSONArray) {
            // An empty array leaves no data, so every field gets an empty value.
            data = ((JSONArray) data).isEmpty() ? null : ((JSONArray) data).get(0);
        }
        // Data that is not a map is treated as empty rather than causing a failure.
        Map<String, Object> values = data instanceof Map ? (Map<String, Object>) data : new JSONObject();
        List<Map<String, Object>> fields = new ArrayList<>();
        // Fields follow the enum's declaration order, and LinkedHashMap keeps key, label and value
        // in that order.
        for (PersetEnum field : fieldEnum.getEnumConstants()) {
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("key", field.getKey());
            item.put("label", field.getValue());
            Object value = values.get(field.getKey());
            item.put("value", value == null ? "" : value);
            fields.add(item);
        }
        OcrRecResponseVO responseVO = new OcrRecResponseVO();
        responseVO.setData(fields);
        return responseVO;
    }

    /**
     * 预置接口的请求体（同识别服务 ocrImage 的参数）：通用识别与银行回单用 imageBase64，发票以 file 上传解码后的文件，
     * 身份证带 cardSide，其余用 imageData
     */
    public static HttpEntity getPresetEntity(String apiPath, String base64, String cardSide) {
        // A capacity of two covers the largest case, the ID card pair.
        List<BasicNameValuePair> list = new ArrayList<>(2);
        switch (apiPath) {
            case "/presetocr/general/spotting":
            case "/template/bankTicket":
                list.add(new BasicNameValuePair(OcrCommon.AlgoParam.OCR_BASE64, base64));
                break;
            case "/vatinvoice/recognition/five":
                // The invoice path returns at once with a multipart body that holds the decoded
                // bytes under a timestamped .png name; the MIME decoder skips line breaks inside
                // the base64.
                return MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addBinaryBody(OcrCommon.AlgoParam.INVOICE_FIV, Base64.getMimeDecoder().decode(base64),
                                ContentType.DEFAULT_BINARY, System.currentTimeMillis() + ".png").build();
            case "/presetocr/idcard/recognize":
                // cardSide is sent only on this path; every other path ignores it.
                list.add(new BasicNameValuePair(OcrCommon.AlgoParam.OCR_CARD_SIDE, cardSide));
                list.add(new BasicNameValuePair(OcrCommon.AlgoParam.BASE64, base64));
                break;
            default:
                list.add(new BasicNameValuePair(OcrCommon.AlgoParam.BASE64, base64));
        }
        return new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
    }
}
