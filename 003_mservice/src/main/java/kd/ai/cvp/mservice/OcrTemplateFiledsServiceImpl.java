/*
 * Returns, as JSON, the fields a recognition template yields, split into plain recognition-area
 * fields and table fields with their column headers. getFiledInfoByNumber validates the business
 * object and template number through getValidMessage. It then takes the fields from the preset
 * enum class that AlgoMapClassEnum maps the template number to, or, when no class is mapped, from
 * the layout JSON stored on the template record. The outcome is wrapped in a CvpMServiceResult
 * tagged with a request ID, and exceptions inside the try come back as error results.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.OcrCommon.ResCode;
import kd.ai.cvp.entity.rpc.CvpMServiceResult;
import kd.ai.cvp.entity.rpc.ParamsCheckResult;
import kd.ai.cvp.entity.rpc.TemplateFieldInfo;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.entity.template.Text;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OcrTemplateFiledsServiceImpl implements OcrTemplateFiledsService {

    /**
     * Resource application ID under which every validation message in this class is loaded.
     */
    private static final String APPID = "ai-cvp-mservice";

    private final Log logger = LogFactory.getLog(OcrTemplateFiledsServiceImpl.class);

    @Override
    public String getFiledInfoByNumber(String businessObject, String templateNumber) {
        // Starts as the bare trace ID and is extended with a generated ID only inside the try, so
        // an exception from ID generation yields an error result tagged with the trace ID alone.
        String requestId = RequestContext.get().getTraceId();
        CvpMServiceResult result;
        try {
            logger.error(String.format("【微服务接口-获取模版识别字段信息】开始调用，业务方苍穹单据标识: %s ，模版：%s",businessObject, templateNumber));

            requestId = String.format("%s_%s",requestId, ORM.create().genStringId("cvp_distinguish"));
            //参数校验
            ParamsCheckResult checkResult = getValidMessage("K", businessObject, templateNumber);
            if (checkResult.isNoStatus()) {
                result = CvpMServiceResult.ERROR(requestId,String.valueOf(ResCode.PARAM_ERROR),checkResult.getMsg());
                logger.error(String.format("【微服务接口-获取模版识别字段信息】，参数校验不通过: %s", checkResult.getMsg()));
            } else {
                // 设定调用的算法预置模版
                Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
                List<TemplateFieldInfo.TemplateField> recognitionAreaFileds = new ArrayList<>(16);
                List<TemplateFieldInfo.TemplateTableField> tableFieldInfos = new ArrayList<>(16);
                if (Objects.nonNull(clazz)) {
                    PersetEnum[] enums = clazz.getEnumConstants();
                    for (PersetEnum em : enums) {
                        // Each constant becomes one field built from its key and value, in the
                        // enum's declaration order.
                        TemplateFieldInfo.TemplateField filed = new TemplateFieldInfo.TemplateField(em.getKey(), em.getValue());
                        recognitionAreaFileds.add(filed);
                    }
                }
                else {
                    // 自建模版需要查询模版信息
                    DynamicObject template =  QueryServiceHelper.queryOne("cvp_template", "temptageinfo", new QFilter[]{new QFilter("number", "=", templateNumber).and("bindingdata", "=", "1")});
                    String infoStr = template.getString("temptageinfo");
                    TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr, TemplateDistInfo.class);
                    DistinguishPos distPos = templateDistInfo.getDistinguishPos();
                    List<Text> texts = distPos.getRecognitionArea();
                    List<Table> tables = distPos.getTable();
                    // 识别区域信息
                    for (Text text : texts) {
                        List<String> nameList = text.getNameList();
                        // A text area with a non-empty name list contributes one field per name,
                        // e.g. names ["amount","date"] give two fields; otherwise it contributes a
                        // single field from its field name, with key and value equal in both
                        // cases.
                        if (nameList != null && !nameList.isEmpty()) {
                            for (String name : nameList) {
                                TemplateFieldInfo.TemplateField filed = new TemplateFieldInfo.TemplateField(name, name);
                                recognitionAreaFileds.add(filed);
                            }
                        }
                        else {
                            TemplateFieldInfo.TemplateField filed = new TemplateFieldInfo.TemplateField(text.getFieldName(), text.getFieldName());
                            recognitionAreaFileds.add(filed);
                        }

                    }
                    // 表格字段信息
                    for (Table table : tables) {
                        String tableName = table.getTableName();
                        List<String> tableListName = table.getTableListName();
                        // Each table becomes one TemplateTableField: the table name as its own
                        // field plus one header field per column name, in list order.
                        TemplateFieldInfo.TemplateField tableInfo = new TemplateFieldInfo.TemplateField(tableName, tableName);
                        List<TemplateFieldInfo.TemplateField> tableHeader = new ArrayList<>(16);
                        for (String rowName : tableListName) {
                            TemplateFieldInfo.TemplateField field = new TemplateFieldInfo.TemplateField(rowName, rowName);
                            tableHeader.add(field);
                        }
                        TemplateFieldInfo.TemplateTableField tableField = new TemplateFieldInfo.TemplateTableField(tableInfo, tableHeader);
                        tableFieldInfos.add(tableField);
                    }
                }
                TemplateFieldInfo templateFieldInfo = new TemplateFieldInfo(recognitionAreaFileds, tableFieldInfos);
                result = CvpMServiceResult.OK(requestId,templateFieldInfo);
            }
        }catch (Exception e) {
            // Any exception, including those from the template lookup or JSON parsing, becomes a
            // ResCode.ERROR result that carries the exception's message.
            result = CvpMServiceResult.ERROR(requestId,String.valueOf(ResCode.ERROR),e.getMessage());
            logger.error(String.format("【微服务接口-获取模版识别字段信息】调用异常，业务方苍穹单据标识: %s ，模版：%s",businessObject, templateNumber), e.getMessage(),e);
        }
        logger.info("【微服务接口-获取模版识别字段信息】调用结束");
        return SerializationUtils.toJsonString(result);
    }


    /***
     * 参数校验
     * @param invokeType 调用类型 L本地调用 K开放接口调用
     * @param businessObject 业务单据标识号
     * @param templateNumber 模板编码
     * @return 校验信息
     */
    private ParamsCheckResult getValidMessage(String invokeType, String businessObject, String templateNumber) {
        // Each failing check overwrites msg, so an empty templateNumber's message replaces any
        // business object message; only invokeType "L" skips the business object check, and this
        // class passes "K".
        String msg = null;
        // L.本地调用直接跳过单据编码检验
        if (! "L".equals(invokeType) ){
            if (StringUtils.isEmpty(businessObject)) {
                msg = ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrTemplateFiledsServiceImpl_0", APPID);
            }else {
                MainEntityType entityType = null;
                try {
                    // A lookup that throws and one that returns null both lead to the "does not
                    // exist" message, under different resource keys.
                    entityType = MetadataServiceHelper.getDataEntityType(businessObject);
                } catch (Exception e) {
                    msg = ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrTemplateFiledsServiceImpl_01", APPID);
                }

                if (entityType == null) {
                    msg = ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrTemplateFiledsServiceImpl_02", APPID);
                }
            }
        }
        if (StringUtils.isEmpty(templateNumber) ) {
            msg = ResManager.loadKDString("参数:templateNumber 模板编码 为空 ", "OcrTemplateFiledsServiceImpl_03", APPID);
        }
        if (StringUtils.isNotEmpty(msg)) {
            return ParamsCheckResult.NO(msg);
        }
        return ParamsCheckResult.OK();
    }
}
