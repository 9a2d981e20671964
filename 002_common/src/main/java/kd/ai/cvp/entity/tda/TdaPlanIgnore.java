/*
 * Maps each ignorable part of a comparison plan to its numeric code and checkbox key.
 * getKeyListByValue turns a list of codes into the matching keys.
 */
package kd.ai.cvp.entity.tda;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异比对方案忽略的类型：1-页脚；2-页眉；3-正文，key 为方案上对应的复选框字段
 */
public enum TdaPlanIgnore {
    FOOTER("footeritem", 1),
    HEADER("headeritem", 2),
    CONTENTS("contentsitem", 3);

    private final String key;
    private final int value;

    TdaPlanIgnore(String key, int value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 忽略类型编码转为复选框字段，未知编码忽略
     */
    public static List<String> getKeyListByValue(List<Integer> values) {
        // Walks the constants in declaration order, so the output follows footer, header, contents
        // whatever the input order. For example, [3, 1, 9] gives [footeritem, contentsitem];
        // duplicate codes add nothing, and a null list throws NullPointerException.
        List<String> keys = new ArrayList<>(3);
        for (TdaPlanIgnore item : values()) {
            if (values.contains(item.value)) {
                keys.add(item.key);
            }
        }
        return keys;
    }
}
