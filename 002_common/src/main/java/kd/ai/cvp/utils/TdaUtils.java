/*
 * Creates document comparison tasks at the algorithm service, records them in the task entity, and
 * reads them back for callers and for the comparison page's custom control. Both
 * tdaCreateTaskForMservice and the startTask event go through startTask. It validates the plan and
 * both files, checks the license, posts the task, saves a running row with progress 0 and links
 * the new task id to the license key. Queries read only the stored row and decrypt its result
 * field when one is present. Errors come back as AlgoResultData with a code and a message instead
 * of being thrown.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon.InfoExtract;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 文档差异比对（TDA）：微服务建任务、查询，比对页面自定义控件事件
 */
public class TdaUtils {

    private static final Log logger = LogFactory.getLog(TdaUtils.class);

    private static final String APPID = "ai-cvp-common";

    public static final String ENTITY_TDA_TASK = "cvp_tda_task_history";

    public static final String FIELD_STATUS = "taskstatus";

    /**
     * Holds the result as encrypted text; tdaQueryDataByDb decrypts it before parsing.
     */
    public static final String FIELD_RESULT = "billtdaresult";

    public static final String API_QUERY_TDA_TASK = "/vrsp/tda/queryTaskByTaskIds";

    private static final String API_CREATE_TDA_TASK = "/vrsp/tda/createTask";

    private static final String ENTITY_TDA_PLAN = "cvp_tda_plan";

    /**
     * startTask and planConfig read only these fields, so any plan field they start using must be
     * added here too.
     */
    private static final String PLAN_FIELDS = "id,number,name,businessobject,mulignore,supportentity,entryentity,entryentity.difftype,entryentity.showname";

    /**
     * Allowed types for both the base file and the compare file.
     */
    private static final String TDA_FILE_TYPES = "pdf,doc,docx,wps,ofd";

    /**
     * 方案测试方式打开的比对页面，关闭时取消测试任务
     */
    private static final String OPERATE_TEST = "tda_test_task";

    /**
     * 微服务创建比对任务，返回 AlgoResultData 的 JSON（data 为任务id）
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        // Missing inputs are reported as a PARAM_ERROR result, not as an exception; billId may be
        // empty.
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(compareUrl) || StringUtils.isEmpty(tdaPlanNumber)) {
            return JSON.toJSONString(new AlgoResultData(RequestContext.get().getTraceId(), ResCode.PARAM_ERROR,
                    ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_001", APPID)));
        }
        // The plan is looked up by number, and startTask reports a missing plan.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(ENTITY_TDA_PLAN, PLAN_FIELDS,
                new QFilter[]{new QFilter("number", "=", tdaPlanNumber)});
        return JSON.toJSONString(startTask(baseUrl, compareUrl, plan, billId));
    }

    /**
     * 校验方案、两份附件，再校验许可；通过后向算法服务创建比对任务并记录任务
     */
    private static AlgoResultData startTask(String baseUrl, String compareUrl, DynamicObject plan, String billId) {
        String traceId = RequestContext.get().getTraceId();
        // Random key passed to the license check; on success it is linked to the task id, and on
        // failure it is passed to releaseLicense.
        String countKey = UUID.randomUUID().toString();
        boolean locked = false;
        try {
            // The plan and both files are checked before the license, so bad input never reaches
            // the license check.
            if (plan == null) {
                throw IeUtils.bizError(ResCode.TDA_PLAN_NOT_EXIST, ResManager.loadKDString("差异分析方案不存在，请核实后再试。", "TdaUtils_002", APPID));
            }
            IeUtils.AttFile baseFile = IeUtils.readAttFile(baseUrl, TDA_FILE_TYPES, ResCode.TDA_FILE_ERROR);
            IeUtils.AttFile compareFile = IeUtils.readAttFile(compareUrl, TDA_FILE_TYPES, ResCode.TDA_FILE_ERROR);
            if (!LicenseUtils.checkLicense(1, VisualTypeEnum.DIFF_COMPARISON.name(), countKey)) {
                throw IeUtils.bizError(ResCode.TDA_NO_LICENSE, ResManager.loadKDString("当前无文档差异比对能力授权，请先购买。", "TdaUtils_003", APPID));
            }
            // From here on, the catch blocks pass locked as true to releaseLicense together with
            // countKey.
            locked = true;
            MultipartEntityBuilder builder = IeUtils.newTaskBuilder();
            builder.addTextBody("planConfig", planConfig(plan), ContentType.APPLICATION_JSON);
            builder.addBinaryBody("baseFile", baseFile.bytes, ContentType.MULTIPART_FORM_DATA, baseFile.name);
            builder.addBinaryBody("compareFile", compareFile.bytes, ContentType.MULTIPART_FORM_DATA, compareFile.name);
            // The task id comes back from the service; nothing is saved if this call throws.
            long taskId = IeUtils.createAlgoTask(API_CREATE_TDA_TASK, builder, traceId);

            // Saved only after the service has accepted the task; both file names and URLs are
            // kept with it.
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY_TDA_TASK);
            task.set("taskid", String.valueOf(taskId));
            task.set("tdaplan", plan.getPkValue());
            task.set("planname", plan.getString("name"));
            task.set("businessobj", plan.getString("businessobject"));
            task.set("billid", billId);
            task.set("basefile", baseFile.name);
            task.set("basefileurl", baseUrl);
            task.set("comparefile", compareFile.name);
            task.set("comparefileurl", compareUrl);
            task.set(FIELD_STATUS, InfoExtract.TASK_TYPE_RUNNING);
            task.set("progressinfo", "0");
            task.set("creator", RequestContext.get().getCurrUserId());
            task.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
            TdaFlushDataExcutors.excuteTask(RequestContext.get());
            return new AlgoResultData(traceId, ResCode.OK, "ok", taskId);
        } catch (KDBizException e) {
            logger.error("创建差异比对任务业务异常", e);
            IeUtils.releaseLicense(locked, countKey);
            return new AlgoResultData(traceId, IeUtils.errorCode(e), e.getMessage());
        } catch (Exception e) {
            logger.error("创建差异比对任务异常", e);
            IeUtils.releaseLicense(locked, countKey);
            return new AlgoResultData(traceId, ResCode.TDA_ALGO_ERROR, ResManager.loadKDString("创建任务失败，请联系管理员处理。", "TdaUtils_004", APPID));
        }
    }

    /**
     * 方案配置：忽略类型编码（如 "1,3,"）、是否要素差异及差异类型
     */
    private static String planConfig(DynamicObject plan) {
        // Difference types follow the order of the plan's entry rows.
        List<String> diffTypes = new ArrayList<>();
        for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
            diffTypes.add(entry.getString("difftype"));
        }
        JSONObject config = new JSONObject();
        config.put("planNumber", plan.getString("number"));
        // Passed through as stored, for example "1,3," with its trailing comma.
        config.put("ignoreTypes", plan.getString("mulignore"));
        config.put("supportEntity", plan.getBoolean("supportentity"));
        config.put("diffTypes", diffTypes);
        return config.toJSONString();
    }

    /**
     * 查询库中的比对任务：second 秒内任务仍在运行时每秒重读一次，0 为立即返回
     */
    public static Map<String, Object> tdaQueryDataByDb(String taskId, long second) {
        // With second 3, the row is reread after each one-second sleep until it leaves running or
        // about three seconds pass; with second 0 or less the deadline is already reached, so the
        // first read is returned.
        long deadline = System.currentTimeMillis() + second * 1000L;
        DynamicObject task = loadTask(taskId);
        while (InfoExtract.TASK_TYPE_RUNNING.equals(task.getString(FIELD_STATUS)) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            task = loadTask(taskId);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", task.getString("taskid"));
        data.put("status", task.getString(FIELD_STATUS));
        data.put("progress", task.getString("progressinfo"));
        data.put("planName", task.getString("planname"));
        data.put("businessObj", task.getString("businessobj"));
        data.put("baseFile", task.getString("basefile"));
        data.put("compareFile", task.getString("comparefile"));
        String result = task.getString(FIELD_RESULT);
        // An empty field gives null; otherwise the decrypted text is parsed into a JSON object or
        // array.
        data.put("result", StringUtils.isEmpty(result) ? null : JSON.parse(CommonUtil.decryptString(result)));
        return data;
    }

    private static DynamicObject loadTask(String taskId) {
        // An empty id, or an id with no matching row, is reported as PARAM_ERROR.
        DynamicObject task = StringUtils.isEmpty(taskId) ? null : BusinessDataServiceHelper.loadSingle(ENTITY_TDA_TASK,
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (task == null) {
            throw IeUtils.bizError(ResCode.PARAM_ERROR, ResManager.loadKDString("比对任务不存在，请核实后再试。", "TdaUtils_005", APPID));
        }
        return task;
    }

    /**
     * 比对页面自定义控件事件，结果与错误都回复给自定义控件，不向外抛出
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String eventArgs) {
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData resultData;
        try {
            // Empty arguments give an empty object, so taskId is null and loadTask reports it.
            JSONObject args = StringUtils.isEmpty(eventArgs) ? new JSONObject() : JSON.parseObject(eventArgs);
            String taskId = args.getString(InfoExtract.PARAM_TASKID);
            // String.valueOf turns a null event name into "null", which reaches the default branch
            // instead of failing in the switch.
            switch (String.valueOf(eventName)) {
                case "startTask":
                    FormShowParameter showParameter = view.getFormShowParameter();
                    // The plan and the bill come from the page's open parameters, not from the
                    // event arguments; a missing plan id leaves plan null.
                    Object planId = showParameter.getCustomParam("tda_plan_id");
                    DynamicObject plan = planId == null ? null : BusinessDataServiceHelper.loadSingle(planId, ENTITY_TDA_PLAN, PLAN_FIELDS);
                    Object billId = showParameter.getCustomParam(InfoExtract.BILL_ID);
                    resultData = startTask(args.getString("baseUrl"), args.getString("compareUrl"), plan, billId == null ? null : billId.toString());
                    // Only a successful task opened in test mode is cached, under a key per page
                    // id, so that it can be cancelled when the page closes.
                    if (resultData.getErrorCode() == ResCode.OK && OPERATE_TEST.equals(showParameter.getCustomParam("tda_operate_type"))) {
                        view.getPageCache().put("tdaTestTaskId_".concat(view.getPageId()), String.valueOf(resultData.getData()));
                    }
                    break;
                case "polling":
                    // Second 0 returns the current row without waiting.
                    resultData = new AlgoResultData(traceId, ResCode.OK, "ok", tdaQueryDataByDb(taskId, 0L));
                    break;
                case "cancelTask":
                    TdaCancelTaskService.cancelTask(taskId, VisualTypeEnum.DIFF_COMPARISON, traceId);
                    // The row is read again after cancelling, so the reply shows the status stored
                    // at that point.
                    resultData = new AlgoResultData(traceId, ResCode.OK, "ok", tdaQueryDataByDb(taskId, 0L));
                    break;
                default:
                    throw IeUtils.bizError(ResCode.PARAM_ERROR, ResManager.loadKDString("不支持的操作，请确认后重试。", "TdaUtils_006", APPID));
            }
        } catch (KDBizException e) {
            logger.error("差异比对页面事件业务异常：{}", eventName, e);
            resultData = new AlgoResultData(traceId, IeUtils.errorCode(e), e.getMessage());
        } catch (Exception e) {
            logger.error("差异比对页面事件异常：{}", eventName, e);
            resultData = new AlgoResultData(traceId, ResCode.ERROR, ResManager.loadKDString("操作异常，请联系管理员处理。", "TdaUtils_007", APPID));
        }
        // Every outcome, success or error, is sent back under the same event name.
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, InfoExtract.KEY_CUSTOMTDA, eventName, resultData);
    }
}
