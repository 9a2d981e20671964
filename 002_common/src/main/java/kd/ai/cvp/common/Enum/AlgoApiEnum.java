/*
 * Maps each preset template number to the algorithm-service path used to recognize it; getValue
 * looks the number up by exact, case-sensitive match.
 */
package kd.ai.cvp.common.Enum;

/**
 * 预置模板编码与算法服务识别接口路径的映射
 */
public enum AlgoApiEnum {
    CERTIFICATE_OF_RESIGNATION("OPM-CertificateOfResignation", "/demission/recognize"),
    CERTIFICATE_OF_DEGREE("OPM-CertificateOfDegree", "/education/recognize"),
    DIPLOMA("OPM-Diploma", "/diploma/recognize"),
    INVOICE("OPM-Invoice", "/vatinvoice/recognition/five"),
    BANK_RECEIPT("OPM-BankReceipt", "/template/bankTicket"),
    BANK_CARD("OPM-BankCard", "/presetocr/bankcard/recognize"),
    ID_CARD_FRONT("OPM-IDCardFront", "/presetocr/idcard/recognize"),
    /**
     * The back side shares the front side's path, so the side must be told apart by a separate
     * request parameter.
     */
    ID_CARD_BACK("OPM-IdCardBack", "/presetocr/idcard/recognize"),
    DRIVING_LICENSE_FRONT("OPM-DrivingLicenseFront", "/presetocr/drivingLicense/recognize/front"),
    PASSPORT("OPM-Passport", "/presetocr/passport/recognize"),
    GENERAL_SPOTTING("OPM-GeneralSpotting", "/presetocr/general/spotting"),
    GENERAL_TABLE_PRESET("OPM-GeneralTablePreset", "/table/generalTableRec/rec"),
    PAYMENT_RECORD("OPM-PaymentRecord", "/nlpservice/paymentExtract");

    private final String templateNumber;
    private final String path;

    AlgoApiEnum(String templateNumber, String path) {
        this.templateNumber = templateNumber;
        this.path = path;
    }

    /**
     * 预置模板的接口路径，自建模板（未映射的编码）返回空串
     */
    public static String getValue(String templateNumber) {
        // Linear scan over values(). For example, OPM-Passport gives
        // /presetocr/passport/recognize, while a null or unmapped number falls through to the
        // empty string.
        for (AlgoApiEnum api : values()) {
            if (api.templateNumber.equals(templateNumber)) {
                return api.path;
            }
        }
        return "";
    }
}
