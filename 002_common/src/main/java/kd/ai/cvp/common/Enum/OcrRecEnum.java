/*
 * Ties the test control's template kinds to OcrCommon's request-type constants, so getType returns
 * the same int that is sent as the request type.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.OcrCommon;

/**
 * 识别测试控件的模板类型（同请求类型 1:自定义 2:预设）
 */
public enum OcrRecEnum {
    PRETMP(OcrCommon.AlgoParam.REQUEST_TYPE_PRESET),
    CUSTOMTMP(OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM);

    private final int type;

    OcrRecEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
