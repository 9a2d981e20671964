/*
 * Keeps every algorithm property as a JSONObject and adds typed access to the pageNumber key.
 */
package kd.ai.cvp.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * 通用表格识别单页结果：保留算法返回的全部属性，另可读写页码
 */
public class OcrGTPresetVO extends JSONObject {
    private static final String PAGE_NUMBER = "pageNumber";

    /**
     * fastjson's getIntValue returns 0 when the key is absent.
     */
    public int getPageNumber() { return getIntValue(PAGE_NUMBER); }
    public void setPageNumber(int pageNumber) { put(PAGE_NUMBER, pageNumber); }
}
