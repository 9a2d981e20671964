/*
 * Storage kinds for files, each holding a lower-case string value.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件存储类型：附件服务器、图片服务器、临时文件缓存
 */
public enum StorageTypeEnum {
    ATT("att"),
    IMG("img"),
    TMP("tmp");

    private final String value;

    StorageTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 调用方可传的存储类型（att、img），其他值返回null
     */
    public static StorageTypeEnum getStorageTypeEnum(String storageType) {
        // Matching is exact and case-sensitive, so tmp, ATT and null all return null, and TMP is
        // never produced from a caller's string.
        if (ATT.value.equals(storageType)) {
            return ATT;
        }
        if (IMG.value.equals(storageType)) {
            return IMG;
        }
        return null;
    }
}
