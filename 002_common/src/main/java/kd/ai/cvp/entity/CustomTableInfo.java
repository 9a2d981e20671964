package kd.ai.cvp.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * 自建模板标注的表格定义（temptageinfo.distinguishPos.table 的元素），原样回传给前端
 */
public class CustomTableInfo extends JSONObject {
}
