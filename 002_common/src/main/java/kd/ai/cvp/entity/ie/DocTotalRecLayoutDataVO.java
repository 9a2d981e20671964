package kd.ai.cvp.entity.ie;

import com.alibaba.fastjson.JSONObject;

/**
 * 复杂文档提取的版面数据（layoutdata_tag 的元素），保留算法返回的全部属性
 */
public class DocTotalRecLayoutDataVO extends JSONObject {
}
