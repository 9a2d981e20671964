package kd.ai.cvp.entity.ie;

/**
 * 变量位置提取的入参，仅用于校验入参是JSON对象，内容原样传给算法服务
 */
public class VariableSiteVO {
}
