/*
 * Holds constants for the combined recognizer; ViewParam lists the lower-case suffixes accepted
 * overall and the subset treated as images.
 */
package kd.ai.cvp.common;

/**
 * 组合识别器常量
 */
public class ClsCommon {

    private ClsCommon() {
    }

    public static class ViewParam {
        // 支持识别的文件类型
        public static final String[] FILE_ALL_TYPE = {"jpg", "jpeg", "png", "pdf"};
        // 图片类型（单张<=10m）
        public static final String[] FILE_IMAGE_TYPE = {"jpg", "jpeg", "png"};

        private ViewParam() {
        }
    }
}
