// Stand-in of the host platform (not the real host): only what the project calls.
// Code rules give sequential numbers per entity: ENTITY-000001, ENTITY-000002, ...
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject obj, String orgId) {
        return new CodeRuleInfo();
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        long n = SEQ.computeIfAbsent(entity.toLowerCase(), k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entity.toUpperCase(), n);
    }
}
