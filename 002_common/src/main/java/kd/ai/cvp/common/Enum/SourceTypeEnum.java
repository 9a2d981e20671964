package kd.ai.cvp.common.Enum;

/**
 * 许可核销的调用来源
 */
public enum SourceTypeEnum {
    // 变量位置提取
    EXTRACT_VARIABLES_SITE,
    // 信息提取
    INFOEXTRACT,
    // 预置模板识别
    PRESETTEMPLATE,
    // 自建模板识别
    SELFDESIGNTEMPLATE
}
