package kd.ai.cvp.entity.ie;

import com.alibaba.fastjson.JSONObject;

/**
 * 红线条款（入参 terms 的元素），原样传给算法服务
 */
public class RedClauseExtractVO extends JSONObject {
}
