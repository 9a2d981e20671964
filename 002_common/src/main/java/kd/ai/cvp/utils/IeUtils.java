/*
 * Serves information extraction both as a microservice entry and as the event handler for the
 * extraction page's custom control. Starting a task validates the business object, reads the
 * attachment and gets its page count from the algorithm service, and loads the plan. It then
 * resolves the pages, reserves licence count for them, creates the remote task, saves a running
 * history record and triggers the background result pull. Any failure after the reservation
 * releases it. Queries read the history by task id and decrypt the stored result, preferring the
 * user-edited copy. Page events are dispatched by name, and every outcome goes back to the control
 * as an AlgoResultData.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon.InfoExtract;
import kd.ai.cvp.common.IeCommon.InfoExtractHistory;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 信息提取（TIE）：微服务建任务、查询，信息提取页面自定义控件事件，历史记录详情
 */
public class IeUtils {

    private static final Log logger = LogFactory.getLog(IeUtils.class);

    private static final String APPID = "ai-cvp-common";

    /**
     * Plan fields loaded by startTask; planConfig reads the entry columns from this set.
     */
    private static final String PLAN_FIELDS = "id,number,name,entryentity,entryentity.extractfield,entryentity.extractnum,entryentity.tabnum,entryentity.tabname";

    /**
     * F7 关闭回调由信息提取页面插件处理
     */
    private static final String F7_CALLBACK_PLUGIN = "kd.ai.cvp.plugin.ie.InfoExtractPlugin";

    /**
     * Action id carried back to the page plugin by the close callback.
     */
    private static final String F7_ACTION_ID = "showF7ActionId";

    /**
     * 附件文件：名称、内容、页数及算法侧文件id
     */
    static final class AttFile {
        String name;
        byte[] bytes;
        int pageNum;
        /**
         * Null when the page-count reply had no file id; an empty string is then sent to the
         * service.
         */
        Long fileId;
    }

    /**
     * 微服务创建信息提取任务，返回 AlgoResultData 的 JSON（data 为任务id）
     */
    public static String ieStartTaskForMservice(String url, String pageListStr, String businessObj, String planNumber, String billId) {
        // A missing business object short-circuits to a PARAM_ERROR result; startTask reports
        // every other problem inside its result, so the JSON is produced for success and failure
        // alike.
        AlgoResultData resultData = StringUtils.isEmpty(businessObj) ? new AlgoResultData(RequestContext.get().getTraceId(),
                ResCode.PARAM_ERROR, paramEmpty().getMessage()) : startTask(url, pageListStr, businessObj, planNumber, billId);
        return JSON.toJSONString(resultData);
    }

    /**
     * 校验业务对象、文件、方案、页码，再校验许可；通过后向算法服务创建任务并记录历史
     */
    private static AlgoResultData startTask(String url, String pageListStr, String businessObj, String planNumber, String billId) {
        String traceId = RequestContext.get().getTraceId();
        // Random key the licence reservation is made under; it is later tied to the task id, or
        // released on failure.
        String countKey = UUID.randomUUID().toString();
        // Set once the licence check passes; only then does a failure release the count.
        boolean locked = false;
        try {
            if (StringUtils.isEmpty(url) || StringUtils.isEmpty(planNumber)) {
                throw paramEmpty();
            }
            // From ieStartTaskForMservice the object is never empty here; from startExtract a page
            // with no business object skips the check.
            if (StringUtils.isNotEmpty(businessObj)) {
                checkBusinessObj(businessObj);
            }
            // The file is read and page-counted before the plan lookup, so a bad file is reported
            // even when the plan number is also wrong.
            AttFile file = readAttFile(url, InfoExtract.TIE_FILE_TYPE_HEAD_VALID, ResCode.PARAM_ERROR);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(InfoExtract.IE_MOULD_PLAN, PLAN_FIELDS,
                    new QFilter[]{new QFilter("number", "=", planNumber)});
            if (plan == null) {
                throw bizError(ResCode.PARAM_ERROR, ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_002", APPID));
            }
            // The page count sets the licence amount: "1,3" reserves 2, and an empty list reserves
            // every page of the file.
            List<Integer> pages = parsePages(pageListStr, file.pageNum);
            if (!LicenseUtils.checkLicense(pages.size(), VisualTypeEnum.INFO_EXTRACT.name(), countKey)) {
                throw bizError(ResCode.NO_COUNT_AUTHORITY, ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "IeUtils_003", APPID));
            }
            // From here on, any exception releases the reserved count in the catch blocks.
            locked = true;
            String pageNums = pages.stream().map(String::valueOf).collect(Collectors.joining(","));
            MultipartEntityBuilder builder = newTaskBuilder();
            builder.addTextBody(InfoExtract.BUSINESS_CONFIG, planConfig(plan), ContentType.APPLICATION_JSON);
            builder.addTextBody(InfoExtract.PAGE_LISTSTR, pageNums);
            builder.addTextBody(InfoExtract.TIE_FILE_ID, file.fileId == null ? "" : String.valueOf(file.fileId));
            // The full file bytes are sent along with the service-side file id.
            builder.addBinaryBody("file", file.bytes, ContentType.MULTIPART_FORM_DATA, file.name);
            // A failure here throws after the reservation, so the catch releases it.
            long taskId = createAlgoTask(InfoExtract.API_CREATE_EXTRACT_TASK, builder, traceId);

            // The record starts running with progress 0; the background pull updates status,
            // progress and result from here on.
            DynamicObject history = BusinessDataServiceHelper.newDynamicObject(InfoExtract.ENTITY_KEY_HISTORY_TASK);
            history.set(InfoExtract.BILL_TASK_ID, String.valueOf(taskId));
            history.set(InfoExtract.BILL_STATUS, InfoExtract.TASK_TYPE_RUNNING);
            history.set(InfoExtract.BILL_PROGRESS, "0");
            history.set(InfoExtract.BILL_DOC, file.name);
            history.set(InfoExtract.BILL_DOC_PATH, url);
            history.set(InfoExtract.BILL_PLAN, plan.getPkValue());
            history.set(InfoExtract.BILL_PLAN_BUSINESS_OBJ, businessObj);
            history.set(InfoExtract.BILL_ID, billId);
            history.set(InfoExtract.BILL_PAGES, pageNums);
            // Total pages of the file, not the number of selected pages.
            history.set(InfoExtract.BILL_TOTALCOUNT, file.pageNum);
            history.set(InfoExtract.BILL_CREATER_ID, RequestContext.get().getCurrUserId());
            history.set(InfoExtract.BILL_CREATE_DATE, new Date());
            SaveServiceHelper.save(new DynamicObject[]{history});
            // 许可计数挂到任务id上，任务结束时由结果拉取核销
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
            // Called after the save so the first round sees the new running record; if a loop is
            // already active this returns at once and that loop picks the record up.
            TiePullResultService.syncPullTieResult(RequestContext.get());
            return new AlgoResultData(traceId, ResCode.OK, "ok", taskId);
        } catch (KDBizException e) {
            logger.error("创建信息提取任务业务异常", e);
            releaseLicense(locked, countKey);
            return new AlgoResultData(traceId, errorCode(e), e.getMessage());
        } catch (Exception e) {
            logger.error("创建信息提取任务异常", e);
            releaseLicense(locked, countKey);
            return new AlgoResultData(traceId, ResCode.ERROR, ResManager.loadKDString("创建任务失败，请联系管理员处理。", "IeUtils_004", APPID));
        }
    }

    /**
     * Passes only when the metadata lookup returns a type; a null result and a KDBizException from
     * the lookup end in the same business-object error.
     */
    private static void checkBusinessObj(String businessObj) {
        try {
            if (MetadataServiceHelper.getDataEntityType(businessObj) != null) {
                return;
            }
        } catch (KDBizException e) {
            logger.error("业务对象不存在：{}", businessObj, e);
        }
        throw bizError(ResCode.PARAM_ERROR, ResManager.loadKDString("业务对象不存在，请核实后再试。", "IeUtils_012", APPID));
    }

    /**
     * false settles the count as unused; with locked false, as for a failure before the licence
     * check, nothing is released.
     */
    static void releaseLicense(boolean locked, String countKey) {
        if (locked) {
            LicenseUtils.ensureCallNumToAlgo(false, countKey, SourceTypeEnum.INFOEXTRACT);
        }
    }

    /**
     * 页码串如 "1,3"（空项略过），页码须在 1..pageNum 内；为空时取全部页
     */
    private static List<Integer> parsePages(String pageListStr, int pageNum) {
        List<Integer> pages = new ArrayList<>();
        // Items are trimmed and blanks skipped, so "1, ,3" reads as 1 and 3.
        for (String page : StringUtils.isEmpty(pageListStr) ? new String[0] : pageListStr.split(",")) {
            String num = page.trim();
            if (num.isEmpty()) {
                continue;
            }
            // The digit check runs before parseInt, so parsing never sees letters or overflow;
            // e.g. with pageNum 5, "6" or "a" fails the whole request.
            if (!num.matches("\\d{1,4}") || Integer.parseInt(num) < 1 || Integer.parseInt(num) > pageNum) {
                throw bizError(ResCode.PARAM_ERROR, String.format(ResManager.loadKDString("页码 %s 不在文件页码范围 1-%s 内。", "IeUtils_005", APPID), num, pageNum));
            }
            // Duplicates are dropped and first-seen order is kept: "3,1,3" gives [3, 1].
            if (!pages.contains(Integer.valueOf(num))) {
                pages.add(Integer.valueOf(num));
            }
        }
        // No usable page (null, empty or only blanks) means all pages, e.g. pageNum 3 gives [1, 2,
        // 3].
        return pages.isEmpty() ? IntStream.rangeClosed(1, pageNum).boxed().collect(Collectors.toList()) : pages;
    }

    /**
     * 方案字段：表格字段带表名和表编码
     */
    private static String planConfig(DynamicObject plan) {
        List<Map<String, String>> fields = new ArrayList<>();
        // One map per plan entry row, in row order, carrying both field and table columns.
        for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
            Map<String, String> field = new HashMap<>();
            field.put("fieldName", entry.getString("extractfield"));
            field.put("fieldNumber", entry.getString("extractnum"));
            field.put("tableName", entry.getString("tabname"));
            field.put("tableNumber", entry.getString("tabnum"));
            fields.add(field);
        }
        JSONObject config = new JSONObject();
        config.put("planNumber", plan.getString("number"));
        config.put("planName", plan.getString("name"));
        config.put("fields", fields);
        return config.toJSONString();
    }

    /**
     * 读附件并校验类型、大小及页数（页数来自算法服务），errorCode 为校验失败时的错误码
     */
    static AttFile readAttFile(String url, String fileTypes, int errorCode) throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // A blank url and a file missing from the attachment service share one message under the
        // caller's code.
        if (StringUtils.isEmpty(url) || !service.exists(url)) {
            throw bizError(errorCode, ResManager.loadKDString("文件不存在，请重新上传。", "IeUtils_007", APPID));
        }
        AttFile file = new AttFile();
        // The name comes from the resolved real path, after its last slash.
        String realPath = service.getFileServiceExt().getRealPath(url);
        file.name = realPath.substring(realPath.lastIndexOf('/') + 1);
        // The stream is closed in finally through StreamHandleUtils.
        InputStream in = service.getInputStream(realPath);
        try {
            file.bytes = StreamHandleUtils.copyStream(in);
        } finally {
            StreamHandleUtils.closeResource(in);
        }
        // fileValid reads its input from the temp cache, so the bytes are written there first.
        String tempFileId = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, file.name, file.bytes);
        AlgoPageNumAndFileIdVO pageInfo;
        try {
            // Validation errors are rethrown under the caller's error code, keeping the message.
            pageInfo = CommonUtil.fileValid(tempFileId, file.name, null, fileTypes, InfoExtract.TIE_MAX_FILESIZE, InfoExtract.TIE_MAX_FILENUM);
        } catch (KDBizException e) {
            throw bizError(errorCode, e.getMessage());
        }
        // A page count below 1 counts as a failed count.
        if (pageInfo == null || pageInfo.getPageNum() < 1) {
            throw bizError(errorCode, ResManager.loadKDString("获取文件页码数异常，请联系管理员处理。", "IeUtils_008", APPID));
        }
        file.pageNum = pageInfo.getPageNum();
        file.fileId = pageInfo.getFileId();
        return file;
    }

    /**
     * Shared multipart head for task creation; the tenant name gets an explicit UTF-8 text type so
     * non-ASCII names are encoded correctly.
     */
    static MultipartEntityBuilder newTaskBuilder() {
        RequestContext rc = RequestContext.get();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody(InfoExtract.SOURCE_TYPE, "cvp");
        builder.addTextBody(InfoExtract.TENANT_CODE, rc.getTenantCode());
        builder.addTextBody(InfoExtract.TENANT_NAME, rc.getTenantInfo().getName(), ContentType.create("text/plain", StandardCharsets.UTF_8));
        return builder;
    }

    /**
     * 请求算法服务创建任务，返回 data.taskId
     */
    static long createAlgoTask(String apiPath, MultipartEntityBuilder builder, String traceId) throws Exception {
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(apiPath, builder.build(), traceId);
        logger.info("创建任务返回：{}", resultStr);
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // Requires errorCode 0 and a data payload; data is re-parsed from text and taskId read as
        // a long, which yields 0 when the key is absent.
        if (resultData == null || resultData.getErrorCode() != 0 || resultData.getData() == null) {
            throw bizError(ResCode.ERROR, ResManager.loadKDString("创建任务失败，请联系管理员处理。", "IeUtils_004", APPID));
        }
        return JSON.parseObject(resultData.getData().toString()).getLongValue("taskId");
    }

    static KDBizException bizError(int code, String message) {
        return new KDBizException(new ErrorCode(String.valueOf(code), message));
    }

    private static KDBizException paramEmpty() {
        return bizError(ResCode.PARAM_ERROR, ResManager.loadKDString("必要参数为空，请检查后重试。", "IeUtils_001", APPID));
    }

    private static KDBizException taskNotExist() {
        return bizError(ResCode.DOC_TIE_FILE_NOT_EXIST, ResManager.loadKDString("信息提取任务不存在，请核实后再试。", "IeUtils_009", APPID));
    }

    /**
     * Recovers the numeric code set by bizError; a missing or non-numeric code falls back to
     * ERROR.
     */
    static int errorCode(KDBizException e) {
        ErrorCode code = e.getErrorCode();
        try {
            return Integer.parseInt(code.getCode());
        } catch (RuntimeException ex) {
            return ResCode.ERROR;
        }
    }

    /**
     * 按任务id查询信息提取历史记录，任务不存在时抛出 DOC_TIE_FILE_NOT_EXIST
     */
    public static TieExtractData queryTieBillResult(String taskId) {
        return toExtractData(loadHistory(taskId));
    }

    private static DynamicObject loadHistory(String taskId) {
        // An empty id is reported as task-not-found without querying.
        DynamicObject history = StringUtils.isEmpty(taskId) ? null : BusinessDataServiceHelper.loadSingle(InfoExtract.ENTITY_KEY_HISTORY_TASK,
                new QFilter[]{new QFilter(InfoExtract.BILL_TASK_ID, "=", taskId)});
        if (history == null) {
            throw taskNotExist();
        }
        return history;
    }

    /**
     * 提取结果加密存储：修改过的结果优先，解密后按 JSON 返回
     */
    private static TieExtractData toExtractData(DynamicObject history) {
        TieExtractData extractData = new TieExtractData();
        extractData.setTaskId(history.getString(InfoExtract.BILL_TASK_ID));
        extractData.setStatus(history.getString(InfoExtract.BILL_STATUS));
        extractData.setProgress(history.getString(InfoExtract.BILL_PROGRESS));
        extractData.setFileName(history.getString(InfoExtract.BILL_DOC));
        extractData.setFilePath(history.getString(InfoExtract.BILL_DOC_PATH));
        // FIELD_IS_UPDATE chooses the user-saved copy over the algorithm result; both are stored
        // encrypted, and decryptString passes unmarked text through.
        String result = history.getBoolean(InfoExtract.FIELD_IS_UPDATE) ? history.getString(InfoExtract.FIELD_UPDATE_DATA)
                : history.getString(InfoExtract.FIELD_EXTRACT_RESULT);
        if (StringUtils.isNotEmpty(result)) {
            // JSON.parse keeps whatever shape was stored, object or array.
            extractData.setData(JSON.parse(CommonUtil.decryptString(result)));
        }
        return extractData;
    }

    /**
     * 历史记录详情：以 ie_show_task 方式打开信息提取页面
     */
    public static FormShowParameter getHistoryShowParameter(long historyId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(InfoExtract.KEY_ENTITY_IE_INFO);
        showParameter.setCustomParam(InfoExtract.OPERATE_TYPE, InfoExtract.KEY_GET_HISTORY_ONE_DETAIL);
        showParameter.setCustomParam(InfoExtractHistory.KEY_HISTORY_ID, historyId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * 信息提取页面自定义控件事件，结果与错误都回复给自定义控件，不向外抛出
     */
    public static void customOperate(IFormView view, String eventName, String eventArgs) {
        // Read once and used in every reply, success or failure.
        String traceId = RequestContext.get().getTraceId();
        try {
            // Missing args become an empty object, so the lookups below return null instead of
            // failing.
            JSONObject args = StringUtils.isEmpty(eventArgs) ? new JSONObject() : JSON.parseObject(eventArgs);
            Object data;
            // String.valueOf turns a null event name into "null", which reaches default instead of
            // a NullPointerException in the switch.
            switch (String.valueOf(eventName)) {
                case InfoExtract.IE_CUSTOM_STATUS_INIT:
                    // Init replies through a separate setter with the VO itself and skips the
                    // shared reply below.
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, InfoExtract.KEY_CUSTOMTDA, eventName, initData(view));
                    return;
                case InfoExtract.KEY_AFTER_SELECT_FILE:
                    // Only validates the chosen file and reports its name and page count; no task
                    // is created.
                    AttFile file = readAttFile(args.getString("url"), InfoExtract.TIE_FILE_TYPE_HEAD_VALID, ResCode.PARAM_ERROR);
                    Map<String, Object> fileInfo = new HashMap<>();
                    fileInfo.put("url", args.getString("url"));
                    fileInfo.put("fileName", file.name);
                    fileInfo.put("pageNum", file.pageNum);
                    data = fileInfo;
                    break;
                case InfoExtract.KEY_SHOW_F7:
                    // The raw eventArgs is cached for the close callback; no reply is sent now.
                    showF7(view, args.getString("billFormId"), eventArgs);
                    return;
                case InfoExtract.KEY_START_EXTRACT:
                    // startExtract sends its own reply.
                    startExtract(view, eventName, args);
                    return;
                case InfoExtract.KEY_POLLING:
                    data = queryTieBillResult(args.getString(InfoExtract.PARAM_TASKID));
                    break;
                case InfoExtract.KEY_CANCEL_TASK:
                    // A task that is not running throws and reaches the business-error reply; on
                    // success the refreshed, now cancelled, record is returned.
                    TdaCancelTaskService.cancelTask(args.getString(InfoExtract.PARAM_TASKID), VisualTypeEnum.INFO_EXTRACT, traceId);
                    data = queryTieBillResult(args.getString(InfoExtract.PARAM_TASKID));
                    break;
                case InfoExtract.KEY_SAVE_EXTRACT_INFO:
                    DynamicObject history = loadHistory(args.getString(InfoExtract.PARAM_TASKID));
                    // The edit replaces any earlier edit and sets the flag so later reads prefer
                    // it; the algorithm result stays as it was.
                    history.set(InfoExtract.FIELD_UPDATE_DATA, CommonUtil.encryptString(args.getString("data")));
                    history.set(InfoExtract.FIELD_IS_UPDATE, true);
                    SaveServiceHelper.update(new DynamicObject[]{history});
                    // The reply is built from the in-memory record just saved.
                    data = toExtractData(history);
                    break;
                default:
                    throw bizError(ResCode.PARAM_ERROR, ResManager.loadKDString("不支持的操作，请确认后重试。", "IeUtils_010", APPID));
            }
            // Every case that breaks out of the switch shares this OK reply wrapping its data.
            OcrControlUtils.setCustomcontrolData(view, InfoExtract.KEY_CUSTOMTDA, eventName, new AlgoResultData(traceId, ResCode.OK, "ok", data));
        } catch (KDBizException e) {
            logger.error("信息提取页面事件业务异常：{}", eventName, e);
            OcrControlUtils.setCustomcontrolData(view, InfoExtract.KEY_CUSTOMTDA, eventName, new AlgoResultData(traceId, errorCode(e), e.getMessage()));
        } catch (Exception e) {
            logger.error("信息提取页面事件异常：{}", eventName, e);
            OcrControlUtils.setCustomcontrolData(view, InfoExtract.KEY_CUSTOMTDA, eventName, new AlgoResultData(traceId, ResCode.ERROR,
                    ResManager.loadKDString("操作异常，请联系管理员处理。", "IeUtils_011", APPID)));
        }
    }

    /**
     * 页面参数：操作类型、单据id、方案；历史详情方式下带上该记录的结果
     */
    private static InitCustomVO initData(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String operateType = String.valueOf(showParameter.getCustomParam(InfoExtract.OPERATE_TYPE));
        // Upload url built from the current domain context.
        String attUrl = String.format("%s/attachment/upload.do", UrlService.getDomainContextUrl());
        // String.valueOf gives "null" when the page has no bill id parameter.
        InitCustomVO initCustomVO = new InitCustomVO(operateType, attUrl, String.valueOf(showParameter.getCustomParam(InfoExtract.BILL_ID)));
        Object planId = showParameter.getCustomParam(InfoExtract.KEY_IE_INFO_PK);
        // Without a plan id every plan is listed; with one, only that plan.
        QFilter[] filters = planId == null ? new QFilter[0] : new QFilter[]{new QFilter("id", "=", planId)};
        List<Map<String, Object>> plans = new ArrayList<>();
        for (DynamicObject plan : QueryServiceHelper.query(InfoExtract.IE_MOULD_PLAN, "id,number,name", filters)) {
            Map<String, Object> planInfo = new HashMap<>();
            planInfo.put("id", plan.getLong("id"));
            planInfo.put("number", plan.getString("number"));
            planInfo.put("name", plan.getString("name"));
            plans.add(planInfo);
        }
        initCustomVO.setPlans(plans);
        if (InfoExtract.KEY_GET_HISTORY_ONE_DETAIL.equals(operateType)) {
            // Detail mode loads the record by primary key from the show parameter; a missing
            // record aborts init with task-not-exist.
            DynamicObject history = BusinessDataServiceHelper.loadSingle(showParameter.getCustomParam(InfoExtractHistory.KEY_HISTORY_ID),
                    InfoExtract.ENTITY_KEY_HISTORY_TASK);
            if (history == null) {
                throw taskNotExist();
            }
            initCustomVO.setTask(toExtractData(history));
        }
        return initCustomVO;
    }

    /**
     * 缓存基础资料标识与回传对象，打开列表选择；选择结果由页面插件的关闭回调回传
     */
    private static void showF7(IFormView view, String billFormId, String eventArgs) {
        if (StringUtils.isEmpty(billFormId)) {
            throw paramEmpty();
        }
        String pageId = view.getPageId();
        // Both keys are prefixed with the page id, so each open page keeps its own entries.
        view.getPageCache().put(pageId.concat("_billFormId"), billFormId);
        view.getPageCache().put(pageId.concat("_returnEntity"), eventArgs);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(F7_CALLBACK_PLUGIN, F7_ACTION_ID));
        view.showForm(listShowParameter);
    }

    /**
     * 页面发起提取：业务对象、单据id来自页面参数，测试方式下缓存任务id供关闭页面时取消
     */
    private static void startExtract(IFormView view, String eventName, JSONObject args) {
        FormShowParameter showParameter = view.getFormShowParameter();
        Object businessObj = showParameter.getCustomParam(InfoExtract.KEY_IE_BUSINESS_OBJECT);
        Object billId = showParameter.getCustomParam(InfoExtract.BILL_ID);
        AlgoResultData resultData = startTask(args.getString("url"), args.getString(InfoExtract.PAGE_LISTSTR),
                businessObj == null ? null : businessObj.toString(), args.getString("planNumber"), billId == null ? null : billId.toString());
        // The key is "tieTestTaskId_" plus the page id, and the value is the task id returned in
        // the result data.
        if (resultData.getErrorCode() == ResCode.OK && InfoExtract.OPERATE_TEST.equals(showParameter.getCustomParam(InfoExtract.OPERATE_TYPE))) {
            view.getPageCache().put("tieTestTaskId_".concat(view.getPageId()), String.valueOf(resultData.getData()));
        }
        // The reply is sent whether the start succeeded or not, since startTask reports errors in
        // its result instead of throwing.
        OcrControlUtils.setCustomcontrolData(view, InfoExtract.KEY_CUSTOMTDA, eventName, resultData);
    }
}
