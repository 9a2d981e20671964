/*
 * Holds result codes and string keys for the recognition services, split into nested static
 * classes for configuration keys, result codes, request parameter names and the call-log entity.
 * Every class here has a private constructor, so none can be instantiated from outside the
 * top-level class, and the members are used only as static constants. All values are compile-time
 * constants and are copied into callers when those callers are compiled.
 */
package kd.ai.cvp.common;

public class OcrCommon {

    private OcrCommon() {

    }

    /**
     * The host has both an older key and a newer one, while the port has only the algo-prefixed
     * key.
     */
    public static class MCParams {
        public static final String KEY_OCR_SERVICE_IP_OLD = "algo.ocr.service.ip";   //旧配置项
        public static final String KEY_OCR_SERVICE_IP = "cvp.ocr.service.host";   //ocr服务地址

        public static final String KEY_OCR_SERVICE_PORT = "algo.ocr.service.port";

        /**
         * Unlike the other members of this class, this is a slash-rooted resource path and not a
         * configuration key name.
         */
        public static final String KEY_ASPOSE_WORDS_LIC_PATH = "/dict/Aspose.Words.Product.Family.lic";

        //私有构造, 只提供常量
        private MCParams() {

        }

    }

    /** 结果码说明
     0 OK                         正常
     41008 SYSTEM_IO_ERROR        请求服务失败
     40004 NO_COUNT_AUTHORITY     没有找到授权信息
     40003 PARAM_OCR_ISSUE_ERROR  缺少必要条件
     40002 PARAM_ERROR            参数校验不通过
     40001 NO_AUTHORITY           授权过期
     40000 ERROR                  操作失败
     */
    public static class ResCode {
        /**
         * All codes in this class are distinct. They fall into bands: 0 for success, -1 and -2 for
         * task failures, 3xxxx for document comparison and clause checks, 4xxxx for general and
         * service errors, and the six-digit 401001 and 402001. The Javadoc above covers only seven
         * of them.
         */
        public static final int OK = 0;
        public static final int ERROR = 40000;
        public static final int NO_AUTHORITY = 40001;
        public static final int PARAM_ERROR = 40002;
        public static final int PARAM_OCR_ISSUE_ERROR = 40003;
        public static final int NO_COUNT_AUTHORITY = 40004;

        //找不到图谱模板
        public static final int NO_CLASSIFIER_TEMPLATE = 40005;

        //主动推送图谱服务异常
        public static final int CLASSIFIER_PUSH_ERROR = 40006;

        //删除任务异常
        public static final int TDA_TASK_DEL_ERROR = -1;

        //任务异常
        public static final int TDA_TASK_ERROR = -2;

        //取消任务异常
        public static final int TDA_CANCEL_TASK_ERROR = 40007;

        //识别方案不存在
        public static final int TDA_PLAN_NOT_EXIST = 40008;

        //业务单据不存在
        public static final int TDA_BIZ_BILL_NOT_EXIST = 40009;

        //上传文件/附件异常
        public static final int TDA_FILE_ERROR = 40010;

        //当前无识别能力授权
        public static final int TDA_NO_LICENSE = 40011;

        //算法云IO异常
        public static final int SYSTEM_IO_ERROR = 41008;

        //算法云Tda服务异常
        public static final int TDA_ALGO_ERROR = 41009;
        //文件比对 传递的Plan ID 不存在
        public static final int DOC_DIF_NO_PLAN_ID_ERROR = 30014;
        //文件比对 任务已完成 无法进行取消
        public static final int DOC_DIF_COMPLETE_CANCEL_ERROR = 30007;
        //文件比对 任务已被取消
        public static final int DOC_DIF_CANCELED_ERROR = 30008;
        //文件比对 任务失败 无法取消
        public static final int DOC_DIF_FAILED_CANCEL_ERROR = 30009;
        //文件比对 两份文件无差异
        public static final int DOC_DIF_IDENTICAL_FILE_ERROR = 30110;

        //不支持的文件类型
        public static final int DOC_DIF_FILE_TYPE_NOT_SUPPORT_ERROR = 30111;

        //不支持的文档类型
        public static final int RED_CLAUSE_CHANGE_UNSUPPORT_DOC_TYPE = 30010;

        //文件比对 ofd文件页数超限
        public static final int DOC_DIF_OFD_PAGES_ERROR = 30112;

        //文件比对 http请求异常
        public static final int DOC_DIF_HTTP_REQUEST_ERROR = 30113;

        //红线相关法条变更 算法服务异常
        public static final int RED_CLAUSE_ALGO_ERROR = 30011;

        /**
         * The only code in the 31000 band, kept apart from both the 300xx/301xx comparison codes
         * and the 4xxxx codes.
         */
        public static final int DOC_TIE_FILE_NOT_EXIST = 31001;

        //授权异常
        public static final int CVP_LICENSE_ERROR = 401001;

        //CTIE业务异常
        public static final int CTIE_BIZ_ERROR = 402001;

        //私有构造, 只提供常量
        private ResCode() {

        }
    }

    public static class AlgoParam {
        public static final String OCRID = "ocrId";

        public static final String URL = "imageUrl";
        public static final String FILE = "imageFile";
        /**
         * OCR_BC_BASE64 uses the same key "imageData", while OCR_BASE64 is the different key
         * "imageBase64".
         */
        public static final String BASE64 = "imageData";
        public static final String OCR_BASE64 = "imageBase64";
        public static final String OCR_GENERAL = "ocrGeneral";
        public static final String OCR_BC_BASE64 = "imageData";


        public static final String PARAM_BANK = "bank";

        /**
         * The card side is sent under this key as the uppercase text FRONT or BACK.
         */
        public static final String OCR_CARD_SIDE = "cardSide";
        public static final String PARAM_FRONT = "FRONT";
        public static final String PARAM_BACK = "BACK";

        public static final String INVOICE_FIV = "file";

        //银行回单
        public static final String BANK_TICKET = "bankTicket";

        //请求类型 1:自定义 2:预设
        public static final int REQUEST_TYPE_CUSTOM = 1;
        /**
         * Only 1 (custom) and 2 (preset) are defined; no other request-type value, zero included,
         * has a constant.
         */
        public static final int REQUEST_TYPE_PRESET = 2;

        //私有构造, 只提供常量
        private AlgoParam() {
        }
    }

    /**
     * KEY_CVP_API names the call-log entity, and every other constant here is one of its lowercase
     * field keys.
     */
    public static class ApiInvokeInfo {
        /** 算法云接口调用记录表 */
        public static final String KEY_CVP_API = "cvp_api_invoke_info";
        /** 跟踪号 */
        public static final String TRACE_ID = "traceid";
        /** 创建时间 */
        public static final String CREATE_DATE = "createdate";
        /** 调用对象标识 */
        public static final String CALL_OBJECT_ID = "callobjectid";
        /** 调用对象名称 */
        public static final String CALL_OBJECT_NAME = "callobjectname";
        /** 模板标识 */
        public static final String TEMPLATE_ID = "templateid";
        /** 模板名 */
        public static final String TEMPLATE_NAME = "templatename";
        /** 错误码 */
        public static final String ERROR_CODE = "errorcode";
        /** 调用时间 */
        public static final String CALL_TIME = "calltime";
        /** 用户标识 */
        public static final String USER_ID = "userid";
        /** 用户名 */
        public static final String USER_NAME = "username";

        //私有构造, 只提供常量
        private ApiInvokeInfo() {}
    }

}
