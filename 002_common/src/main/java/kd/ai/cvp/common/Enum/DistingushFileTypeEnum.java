/*
 * Groups supported suffixes into a PDF kind and an image kind; existValue checks a suffix against
 * every kind, ignoring case.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别支持的文件类型，值为逗号分隔的小写后缀
 */
public enum DistingushFileTypeEnum {
    PDF("pdf"),
    IMAGE("jpg,jpeg,png");

    private final String value;

    DistingushFileTypeEnum(String value) {
        this.value = value;
    }

    public String getVlaue() {
        return value;
    }

    /**
     * 文件类型（不区分大小写）是否为支持的类型
     */
    public static boolean existValue(String fileType) {
        if (fileType == null) {
            return false;
        }
        for (DistingushFileTypeEnum type : values()) {
            // Each value is split on commas, so JPG matches IMAGE through jpg, while a suffix with
            // a leading dot such as .pdf matches nothing.
            for (String suffix : type.value.split(",")) {
                if (suffix.equalsIgnoreCase(fileType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
