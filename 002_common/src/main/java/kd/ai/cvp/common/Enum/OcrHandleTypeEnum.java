/*
 * Numbers the ways a file is handed to recognition, from 1 to 4; getType returns the int stored on
 * each constant.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别文件的处理方式
 */
public enum OcrHandleTypeEnum {
    // pdf只取首页
    TYPE_PDF_FIRSTPAGE(1),
    // pdf原文件直接传算法
    TYPE_PDF_ORIGIN(2),
    // pdf全部页分批识别
    TYPE_PDF_ALLPAGES(3),
    // 图片
    TYPE_IMG(4);

    private final int type;

    OcrHandleTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
