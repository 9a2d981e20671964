/*
 * Splits a plan's comma-separated business-object codes into an ordered set of distinct, trimmed
 * entity codes.
 */
package kd.ai.cvp.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 方案关联业务对象的DTS同步
 */
public class DtsManage {

    private DtsManage() {
    }

    /**
     * 方案fbusinessobject中以逗号分隔的实体编码，去空白、去重、保持顺序
     */
    public static Set<String> getEntityNames(String businessObject) {
        // null gives an empty set; e.g. " a, b,,a " gives [a, b].
        if (businessObject == null) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(businessObject.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
