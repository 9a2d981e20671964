/*
 * Turns the raw json reply of the recognition service into an AlgoResultData. For a custom
 * template, the text fields and table rows are merged into one ordered json object. Table column
 * names are looked up from the template's binding copy in cvp_template.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * 解析识别接口的返回：预置模板原样转为AlgoResultData，自建模板整理为字段数据
 */
public class OcrDistinguisUtils {

    private OcrDistinguisUtils() {
    }

    /**
     * requestType 2（预置）：接口返回即 AlgoResultData；1（自建）：返回的识别区域值与表格行整理为
     * {识别区域名: 值, 表格名: [{列名: 值}]}，列名取模板（绑定副本）标注的表头，缺少时用列序号
     */
    public static AlgoResultData getAlgoResultData(String templateNumber, int requestType, String respStr) {
        if (requestType != OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM) {
            return JSON.parseObject(respStr, AlgoResultData.class);
        }
        OcrAlgoDistingshInfo info = JSON.parseObject(respStr, OcrAlgoDistingshInfo.class);
        // An error code other than OK returns early with that code and description and no field
        // data.
        if (info.getErrorCode() != OcrCommon.ResCode.OK) {
            return new AlgoResultData(null, info.getErrorCode(), info.getDescription(), null);
        }
        OcrResult ocrResult = info.getData() == null ? null : info.getData().getOcrResult();
        // The true flag keeps insertion order, so text fields come first and tables follow in the
        // order received.
        JSONObject fields = new JSONObject(true);
        if (ocrResult != null && ocrResult.getText() != null) {
            fields.putAll(ocrResult.getText());
        }
        if (ocrResult != null && ocrResult.getTable() != null) {
            Map<String, List<String>> headers = getTableHeaders(templateNumber);
            for (Map.Entry<String, List<List<Object>>> table : ocrResult.getTable().entrySet()) {
                List<String> header = headers.get(table.getKey());
                JSONArray rows = new JSONArray();
                for (List<Object> cells : table.getValue()) {
                    JSONObject row = new JSONObject(true);
                    for (int i = 0; i < cells.size(); i++) {
                        // Columns beyond the known header, or all columns when there is no header,
                        // are named by index. For example, header [name, qty] and row [a, b, c]
                        // give {name: a, qty: b, 2: c}.
                        row.put(header != null && i < header.size() ? header.get(i) : String.valueOf(i), cells.get(i));
                    }
                    rows.add(row);
                }
                // A table whose name matches a text field replaces that field's value.
                fields.put(table.getKey(), rows);
            }
        }
        return new AlgoResultData(null, info.getErrorCode(), info.getDescription(), fields);
    }

    private static Map<String, List<String>> getTableHeaders(String templateNumber) {
        // Loaded only when the reply has tables. A missing binding copy or empty temptageinfo
        // leaves the map empty, so every column falls back to its index.
        Map<String, List<String>> headers = new HashMap<>(4);
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        String tageInfo = template == null ? "" : template.getString("temptageinfo");
        TemplateDistInfo distInfo = StringUtils.isEmpty(tageInfo) ? null : JSON.parseObject(tageInfo, TemplateDistInfo.class);
        if (distInfo != null && distInfo.getDistinguishPos() != null) {
            for (Table table : distInfo.getDistinguishPos().getTable()) {
                headers.put(table.getTableName(), table.getTableListName());
            }
        }
        return headers;
    }
}
