/*
 * Holds only constants, with no methods or state, for the document-extraction features: entity and
 * field keys, page operation and button keys, request parameter names, relative service paths,
 * task-status strings and file limits, each group in a nested static class. Many values repeat
 * across groups or inside one, so one key string is often reached through several constant names,
 * and changing one constant leaves its twins untouched. Every field is static final with a literal
 * initializer, so the String and primitive values are compile-time constants and are copied into
 * classes compiled against them; an edit only takes effect once those callers are recompiled as
 * well.
 */
package kd.ai.cvp.common;

/**
 * IeCommon has no declared constructor, so it gets the implicit public one; its nested classes are
 * static and are used without any IeCommon instance.
 */
public class IeCommon {
    /**
     * The request keys businessConfig, sourceType, tenantCode and tenantName and the four
     * task-status strings here have the same values as the like-named fields in InfoExtract. The
     * file-size limit 52428800 equals 50 × 1024 × 1024, which is 50 MiB when read as bytes, and
     * both it and the 500-file cap repeat TIE_MAX_FILESIZE and TIE_MAX_FILENUM.
     */
    public static class ComplexDocExtract {
        public static final String BUSINESS_CONFIG = "businessConfig";
        public static final String SOURCE_TYPE = "sourceType";
        public static final String TENANT_CODE = "tenantCode";
        public static final String TENANT_NAME = "tenantName";
        public static final String EXTRACT_TABLE = "extractTable";
        /**
         * Same value "fileId" as InfoExtract.TIE_FILE_ID.
         */
        public static final String ALGO_FILE_iD = "fileId";
        public static final String EXTRACT_IMAGE_INDOC = "extractImageInDoc";
        //历史记录
        public static final String FORMID_CTIE_HISTORY = "cvp_ctie_history";
        //支持识别的文件格式
        public static final String COMPLEX_EXTRACT_SUPPORT_FILE_TYPE = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";
        //支持识别的文件大小
        public static final long COMPLEX_EXTRACT_MAX_FILESIZE = 52428800;
        //支持识别的文件数量
        public static final int COMPLEX_EXTRACT_MAX_FILENUM = 500;

        //算法云接口返回信息
        public static final String TASK_TYPE_RUNNING = "running";
        public static final String TASK_TYPE_SUCCESS = "success";
        public static final String TASK_TYPE_ERROR = "error";
        public static final String TASK_TYPE_CANCEL = "cancel";

        //aspose授权码密文
        public static final String KEY_ASPOSE_ENCRYPT = "d@f*g:SGVsbG8===AOR3umRGun+8y3j2mPZejSvj4HD9Dv3J3zlBr5de/DdwbZty1qEqESRa2RwYXNzd29yZA==";

        //大模型api接口路径
        public static final String API_URL_LLM_CREATE_TASK = "/vrsp/complexTie/createTask";
        /**
         * Both model paths are relative, start with a slash and carry no host, and they sit under
         * /vrsp/complexTie rather than the /vrsp/tie paths in InfoExtract.
         */
        public static final String API_URL_LLM_QUERY_TASK = "/vrsp/complexTie/queryComplexExtractResult";
    }

    /**
     * The file filters declared near the end differ in form and content: TIE_FILTER_TYPES is an
     * array that spells each extension in lower and upper case, so an exact match misses mixed
     * case such as "Pdf", while TIE_FILE_TYPE_HEAD_VALID is one comma-separated lowercase string;
     * tiff appears only in the array and ofd only in the string. Because the array is final, only
     * its reference is fixed, and its elements can still be reassigned by any code that reads it.
     */
    public static class InfoExtract {
        //用于区分走正式调用还是算法测试
        public static final String OPERATE_TEST = "testinfoextract";

        //智要信息抽取单据
        public static final String KEY_ENTITY_IE_INFO = "cvp_ie_info";
        //智要信息抽取单据pk字段
        public static final String KEY_IE_INFO_PK = "ie_plan_id";
        //信息抽取业务字段
        public static final String KEY_IE_BUS_CONFIG = "businessconfig";
        //信息抽取业务单据类型
        public static final String KEY_IE_BUSINESS_OBJECT = "businessobject";
        //操作类型
        public static final String OPERATE_TYPE = "ie_operate_type";
        //文件上传控件上传文件后对文件做校验处理
        public static final String KEY_AFTER_SELECT_FILE = "validExtractFile";
        //F7选择按钮控件绑定处理逻辑
        public static final String KEY_SHOW_F7 = "showF7";
        //创建识别任务
        public static final String KEY_START_EXTRACT = "startExtract";
        //主动轮询任务状态
        public static final String KEY_POLLING = "polling";
        //识别任务
        public static final String KEY_RECOGNIZE = "recognize";
        //保存抽取信息
        public static final String KEY_SAVE_EXTRACT_INFO = "saveExtractInfo";
        //导入抽取信息
        public static final String KEY_IMPORT_EXTRACT_INFO = "importExtractInfo";
        //取消识别任务
        public static final String KEY_CANCEL_TASK = "cancelExtract";
        //取附件接口
        public static final String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";
        //打开历史作业列表页面
        public static final String KEY_GET_HISTORY_LIST = "ie_history_task";
        //获取历史作业单条到界面
        public static final String KEY_GET_HISTORY_ONE_DETAIL = "ie_show_task";
        //删除一条历史作业
        public static final String KEY_DEL_HISTORY_ONE = "ie_delhistory_task";
        //中断识别任务
        public static final String KEY_BREAK_OFF = "ieBreakOff";

        public static final String BTN_TEST = "ie_test_task";
        /**
         * Same value "ie_show_task" as KEY_GET_HISTORY_ONE_DETAIL, so both names refer to one key.
         */
        public static final String BTN_SHOW_VIEW = "ie_show_task";
        public static final String BTN_CREATE_TASK = "ie_create_task";
        //关联配置单据ID
        public static final String RELATE_CONFIG_KEY = "cvp_ie_relateconfig";
        //信息提取模板标识
        public static final String IE_MOULD_PLAN = "cvp_ie_mouldplan";
        //附件识别历史记录
        public static final String ENTITY_KEY_HISTORY_TASK = "cvp_ie_history";
        //图片存储表
        public static final String EXTRACT_IMAGES = "cvp_tda_task_image";
        //信息提取标识状态 init
        public static final String IE_CUSTOM_STATUS_INIT = "init";
        //单据基本信息
        public static final String BILL_ID = "billid";
        public static final String PAGE_ID = "pageId";
        public static final String BILL_NO = "billno";
        public static final String BUS_BILL_NO = "busbillno";
        public static final String BILL_NAME = "busbillname";
        //单据的名称字段
        public static final String BOSEXT_BILL_NAME = "billName";
        public static final String BOSEXT_BILL_NUMBER = "billNumber";
        public static final String BILL_CREATER_ID = "creator";
        public static final String BILL_VALID = "billvalid";
        public static final String BILL_CREATE_DATE = "billcreatedate";
        public static final String BILL_DOC = "billdoc";
        public static final String BILL_DOC_PATH = "billdocpath";
        public static final String BILL_STATUS = "extractstatus";
        public static final String BILL_TASK_ID = "taskid";
        /**
         * Same value "iemould" as InfoExtractHistory.KEY_MOULD.
         */
        public static final String BILL_PLAN = "iemould";
        /**
         * Same value "businessobj" as BUSINESS_OBJECT and ExtractRelateConfig.IE_BUSINESSOBJ,
         * whereas KEY_IE_BUSINESS_OBJECT is the different key "businessobject".
         */
        public static final String BILL_PLAN_BUSINESS_OBJ = "businessobj";
        public static final String BILL_PAGES = "extractpages";
        public static final String BILL_PROGRESS = "progressinfo";
        public static final String BILL_TOTALCOUNT = "totalpage";

        //信息提取模板实体名称key
        public static final String KEY_IEMOULD_NAME = "name";
        //信息提取自定义模板key
        public static final String KEY_CUSTOMTDA = "customtda";
        //单据类型
        public static final String BUSINESS_OBJECT = "businessobj";
        //信息提取模板
        public static final String KEY_MOULD = "mulieplan";

        //请求智要云参数
        public static final String GET_FILEPAGE_PARAM_NAME = "file";
        /**
         * "tieFile" and GET_FILEPAGE_PARAM_NAME's "file" are two distinct parameter names, so they
         * cannot stand in for each other.
         */
        public static final String FILEPAGE_PARAM_NAME = "tieFile";
        public static final String TIE_FILE_ID = "fileId";

        //信息抽取http接口参数
        public static final String BUSINESS_CONFIG = "businessConfig";      //绑定对象和单据名字符串
        /**
         * Differs from KEY_IE_BUS_CONFIG ("businessconfig") only in letter case, and Java string
         * equality is case-sensitive, so the two are separate keys.
         */
        public static final String SOURCE_TYPE = "sourceType";           //来源类型
        public static final String TENANT_CODE = "tenantCode";           //租户CODE
        public static final String TENANT_NAME = "tenantName";           //租户名称
        public static final String PAGE_LISTSTR = "targetPageNums";


        //信息抽取源单页面参数
        public static final String KEY_IE_BILL_NUMBER = "ie_bill_number";
        public static final String KEY_IE_BILL_NAME = "ie_bill_name";
        public static final String KEY_IE_BILL_MOULD = "ie_mould_id";

        /**
         * The valid flag is kept as the text "1" or "0", so it matches only these strings and not
         * the numbers 1 or 0 or a boolean.
         */
        public static final String BILL_VALID_Y = "1";
        public static final String BILL_VALID_N = "0";

        //算法云接口返回信息
        public static final String TASK_TYPE_RUNNING = "running";
        public static final String TASK_TYPE_SUCCESS = "success";
        public static final String TASK_TYPE_ERROR = "error";
        public static final String TASK_TYPE_CANCEL = "cancel";

        //请求算法云参数
        public static final String PARAM_TASKID = "taskId";
        /**
         * The plural "taskIds" is a different parameter name from PARAM_TASKID's "taskId".
         */
        public static final String QUERY_EXTRACT_RESULT_PARMA_TASKID = "taskIds";
        public static final String BATCH_DOWNLOAD_FILES_PARAM_FILEIDS = "fileIdList";


        //智要云接口
        public static final String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryFilePageCount";
        /**
         * The two page-count paths differ only in their last segment and are separate endpoints.
         */
        public static final String API_QUERY_FILE_PAGE_NUM_RET_PATH = "/vrsp/license/queryFilePageCountAndFileId";
        public static final String API_CREATE_EXTRACT_TASK = "/vrsp/tie/createTask";
        public static final String API_QUERY_EXTRACT_TASK = "/vrsp/tie/queryTieDataByTaskIds";
        //批量下载文件
        public static final String API_BATCH_DOWNLOAD_IMAGES = "/vrsp/file/batchDownload";
        //解析批量下载文件
        public static final String API_QUERY_ZIP_FILES = "/vrsp/file/queryDivideFileIds";
        //删除压缩包文件与临时文件
        public static final String API_DELETE_ZIP_AND_TEMP_FILES = "/vrsp/file/deleteTempFiles";



        //信息抽取绑定单据字段（抽取结果字段 文件名称 文件路径 作业状态 TaskID 截止日期）
        public static final String FIELD_EXTRACT_RESULT = "billieresult";
        /**
         * Six of these field keys repeat BILL_* constants above with identical values (billdoc,
         * billdocpath, extractstatus, taskid, extractpages, progressinfo), so renaming such a
         * field means updating both constants.
         */
        public static final String FIELD_FILE_NAME = "billdoc";
        public static final String FIELD_FILE_PATH = "billdocpath";
        public static final String FIELD_EXTRACT_STATUS = "extractstatus";
        public static final String FIELD_TASK_ID = "taskid";
        public static final String FIELD_TASK_END_DATE = "billenddate";
        public static final String FIELD_IS_UPDATE = "isupdate";
        public static final String FIELD_UPDATE_DATA = "updatedata";
        public static final String FIELD_EXTRACT_PAGES = "extractpages";
        public static final String FIELD_PROGRESS = "progressinfo";

        //接口返回参数
        public static final String IMAGE_SOURCE_FILE_TYPE = "sourcefiletype";
        /**
         * These keys are all lowercase, so they are distinct from camelCase keys such as PAGE_ID.
         */
        public static final String IMAGE_ID = "imageid";
        public static final String IMAGE_PATH = "imagepath";
        public static final String IMAGE_WIDTH = "imagewidth";
        public static final String IMAGE_HEIGHT = "imageheight";
        public static final String PAGE_NUM = "pagenum";

        //历史记录
        public static final String HISTORY_FID = "id";

        //文件过滤
        public static final String[] TIE_FILTER_TYPES = {"pdf", "png", "jpg", "jpeg", "bmp", "tiff", "doc", "docx", "PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF", "DOC", "DOCX", "wps", "WPS"};
        //文件上传校验文件头用
        public static final String TIE_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd";
        //信息识别文件上传大小限制
        public static final long TIE_MAX_FILESIZE = 52428800;
        //信息识别作业数量限制
        public static final int TIE_MAX_FILENUM = 500;

    }

    /**
     * IE_MOULD has the same value as InfoExtract.IE_MOULD_PLAN, and OCR_FTEMPNAME matches
     * KEY_IEMOULD_NAME ("name").
     */
    public static class InfoExtractTemplate {

        public static final String EXTRACT_TEMPLATE_KEY = "extractTemplateInfo";
        public static final String OCR_FTEMPNAME = "name";
        public static final String IE_MOULD = "cvp_ie_mouldplan";
    }

    /**
     * TABLE_RELATECONFIG_FORMID has the same value as InfoExtract.RELATE_CONFIG_KEY, and
     * IE_MULIEPLAN matches InfoExtract.KEY_MOULD ("mulieplan").
     */
    public static class ExtractRelateConfig {

        public static final String MUL_BASE_DATA = "fbasedataid";
        /**
         * "billno" and "id" are the same strings as InfoExtract.BILL_NO and
         * InfoExtract.HISTORY_FID.
         */
        public static final String IE_RELATE_BILLNO = "billno";
        public static final String IE_RELATE_FID = "id";
        public static final String IE_MULIEPLAN = "mulieplan";
        public static final String IE_BUSINESSOBJ = "businessobj";
        public static final String BUSINESS_FIELDS = "businessFields";
        public static final String CURRENT_MOULD_KEY = "currentmould";
        public static final String IE_RELATE_CONFIG_STR = "relateconfig";
        public static final String IE_RELATE_TEMPLATE_NUM = "relateplannum";
        public static final String IE_MODIFIER = "modifier";
        public static final String IE_MODIFYTIME = "modifytime";
        public static final String TABLE_RELATECONFIG_FORMID = "cvp_ie_relateconfig";
        public static final String IE_RELATE_EXTRACT_KEY = "extractName";
        public static final String IE_RELATE_EXTRACT_NUMBER = "extractNumber";
    }

    /**
     * Its KEY_MOULD is "iemould", while InfoExtract.KEY_MOULD is "mulieplan", so the enclosing
     * class in a reference decides which value is read.
     */
    public static class InfoExtractHistory {
        public static final String OPKEY_DETAIL = "getdetail";
        public static final String OPKEY_DELETE = "delhistory";
        public static final String KEY_HISTORY_ID = "id";
        public static final String KEY_MOULD = "iemould";
    }

}
