/*
 * Maps each preset template number to the PersetEnum class that lists its field keys and display
 * names. The thirteen numbers are the same strings as in AlgoApiEnum, so a number found in one is
 * found in the other. getValue returns null for any other number.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;

/**
 * 预置模板编码与其识别字段枚举的映射
 */
public enum AlgoMapClassEnum {
    CERTIFICATE_OF_RESIGNATION("OPM-CertificateOfResignation", COREnum.class),
    CERTIFICATE_OF_DEGREE("OPM-CertificateOfDegree", CODEnum.class),
    DIPLOMA("OPM-Diploma", DiplomaEnum.class),
    INVOICE("OPM-Invoice", InvoiceFivEnum.class),
    BANK_RECEIPT("OPM-BankReceipt", BRNlpEnum.class),
    BANK_CARD("OPM-BankCard", BankCardEnum.class),
    ID_CARD_FRONT("OPM-IDCardFront", IDCFEnum.class),
    ID_CARD_BACK("OPM-IdCardBack", IDCBEnum.class),
    DRIVING_LICENSE_FRONT("OPM-DrivingLicenseFront", DLFEnum.class),
    PASSPORT("OPM-Passport", PassportEnum.class),
    GENERAL_SPOTTING("OPM-GeneralSpotting", GSEnum.class),
    GENERAL_TABLE_PRESET("OPM-GeneralTablePreset", GeneralTablePresetEnum.class),
    PAYMENT_RECORD("OPM-PaymentRecord", PaymentRecordEnum.class);

    private final String templateNumber;
    /**
     * Bounded to PersetEnum, so every mapped class offers getKey and getValue on its constants.
     */
    private final Class<? extends PersetEnum> fieldClass;

    AlgoMapClassEnum(String templateNumber, Class<? extends PersetEnum> fieldClass) {
        this.templateNumber = templateNumber;
        this.fieldClass = fieldClass;
    }

    /**
     * 预置模板的字段枚举，自建模板返回null
     */
    public static Class<? extends PersetEnum> getValue(String templateNumber) {
        // Exact, case-sensitive match: OPM-IdCardBack finds IDCBEnum, while OPM-IDCardBack matches
        // nothing and returns null, just as null input does.
        for (AlgoMapClassEnum item : values()) {
            if (item.templateNumber.equals(templateNumber)) {
                return item.fieldClass;
            }
        }
        return null;
    }
}
