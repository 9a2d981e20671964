/*
 * Implemented by each preset field enum, so callers can read key and name pairs without knowing
 * the concrete class.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 预置模板识别字段：key为字段标识，value为字段名称
 */
public interface PersetEnum {

    String getKey();

    String getValue();
}
