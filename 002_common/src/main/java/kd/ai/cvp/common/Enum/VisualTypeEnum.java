package kd.ai.cvp.common.Enum;

/**
 * 视觉服务类型
 */
public enum VisualTypeEnum {
    // 信息提取
    INFO_EXTRACT,
    // 文档差异比对
    DIFF_COMPARISON
}
