/*
 * Runs the test page for one preset OCR template: it loads the template whose primary key arrives
 * as the form parameter "pkId" and answers events from the custom control "customtexttable". On
 * page creation and on the "init" event it fills the template name label and sends the control a
 * call-example value object. On "operate_test" it hands the uploaded file description to
 * OcrTemplateCommon.preRequest, picks an OCR endpoint and result enum from the template number,
 * and sends the recognition result back under the same event name. Any failure in event handling
 * is logged and returned to the control as an "error" event carrying the file URL and a message.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.OcrRecEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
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
import kd.ai.cvp.entity.OCRRecVO;
import kd.ai.cvp.entity.OcrRecFile;
import kd.ai.cvp.entity.OcrRecResponseVO;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 预制模版识别测试控件
 */
public class OcrPersetTemplateTestPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static final Log log = LogFactory.getLog(OcrPersetTemplateTestPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String APPID_NAME = "ai-cvp-plugin";
    /**
     * These four keys must equal the public keys of OcrTemplateCommon, because customEvent reads
     * the map that preRequest builds with them.
     */
    private static final String FILE_URL = "fileUrl";
    private static final String ALERT_MSG = "alertMsg";
    private static final String BASE64_STR = "base64Str";
    private static final String ORIGIN_FILE_URL = "originFileUrl";
    /**
     * Shown as plain text by afterCreateNewData, without a ResManager lookup.
     */
    private static final String TEMPLATE_NOT_EXIST = "预置模版不存在，请检查该预置模版是否正常";

    /**
     * 自定义控件数据封装
     * 预置模板识别测试的控件区域，请求各个OCR Api接口，解析响应结果，处理异常，返回前端
     *
     * @param e
     */
    @SuppressWarnings("unchecked")
    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // When checkWebStatus returns true, the event is handled no further, and no template is
        // loaded.
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        // 获取识别模版主键
        long templatePkid = (Long) getView().getFormShowParameter().getCustomParam("pkId");
        // Both are declared before the try block so the catch block can report them. Each stays
        // empty if the failure happens before it is assigned.
        String fileUrl = "";
        String templateName = "";
        try {
            // The template is loaded again on every event, so a template deleted while the page is
            // open fails here and is reported as an error event.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(templatePkid, dataEntityType);

            if (null == currenTemplate) {
                throw new KDBizException(
                        ResManager.loadKDString("预置模版不存在，请检查该预置模版是否正常", "OcrPersetTemplateTestPlugin_001", APPID_NAME));
            }
            // 识别模板租户方配置进来的名称,识别接口报错及提示信息展示用
            ILocaleString name = currenTemplate.getLocaleString("name");
            // From this point the error message in the catch block includes the template's
            // localized name.
            templateName = name.getLocaleValue();
            switch (eventName) {
                case "operate_test":
                    // 识别接口调用
                    // 图片验证，封装文件数据，读取文件内容字节转Base64字符串
                    OcrRecFile ocrRecFile = JSON.parseObject(args, OcrRecFile.class);
                    // A null parse result is rejected before preRequest, which dereferences the
                    // file object without checking it.
                    if (ocrRecFile == null) {
                        throw new KDBizException(
                                ResManager.loadKDString("预置模板测试异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_007", APPID_NAME));
                    }
                    // preRequest checks the file, moves it from attachment storage to temporary
                    // storage and converts it. It throws KDBizException for a missing, oversized,
                    // unsupported or invalid file.
                    Map<String, String> paramMap = OcrTemplateCommon.preRequest(ocrRecFile);
                    // The map is empty when handleFile matched neither the PDF type nor an image
                    // suffix. Without both the Base64 and the URL entries, recognition cannot run,
                    // so the file-processing error is raised.
                    if (!paramMap.isEmpty() && paramMap.containsKey(BASE64_STR) && paramMap.containsKey(FILE_URL)) {
                        fileUrl = paramMap.get(FILE_URL);
                        // ALERT_MSG is present only for a PDF with more than one page, which warns
                        // that only the first page is recognised.
                        if (StringUtils.isNotEmpty(paramMap.get(ALERT_MSG))) {
                            this.getView().showTipNotification(paramMap.get(ALERT_MSG));
                        }
                        // fileUrl is captured first so that an error during recognition still
                        // reports the converted image URL.
                        OcrControlUtils.setCustomcontrolData(view, "customtexttable",
                                eventName, ocrPresetTemplateTest(paramMap, currenTemplate, ocrRecFile.getFileType()));
                    } else {
                        throw new KDBizException( ResManager.loadKDString("文件处理异常，请联系管理员处理。",
                                "OcrPersetTemplateTestPlugin_003", APPID_NAME));
                    }
                    break;
                case "init":
                    // Rebuilds and resends the call-example data, the same data afterCreateNewData
                    // sends.
                    initCallExampleTab();
                    break;
                default:
                    // Any other event name is rejected, and the catch block turns it into an error
                    // event.
                    throw new KDBizException(ResManager.loadKDString("预置模板-非法指令操作", "OcrPersetTemplateTestPlugin_006", APPID_NAME));
            }
        } catch (Exception ex) {
            // 调错误接口，后端日志打印
            String message = ResManager.loadKDString(String.format("预置模板%s测试异常:%s", templateName, ex.getMessage()), "OcrPersetTemplateTestPlugin_002", APPID_NAME);
            // The message is built from the exception text, so a KDBizException thrown above
            // reaches the user with its own wording.
            log.error("预置模板识别-自定义控件区异常 操作:" + eventName + "操作异常 " + ex.getMessage(), ex);
            // The front end receives only these two entries under the "error" event.
            Map<String, Object> toWeb = new HashMap<>(3);
            toWeb.put("url", fileUrl);
            toWeb.put("message", message);
            // 控件区发送错误消息给前端
            OcrControlUtils.setCustomcontrolData(view, "customtexttable",
                    "error", toWeb);
        }
    }

    /**
     * 通过模版pkid加载当前模版，封装模版名称,
     *
     * 识别接口调用示例，初始化行为Ocr请求
     *
     * @param eventObject EventObject
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Runs once when the page's data is created. It shows the template name and starts the
        // call-example tab, so the control has data before any event arrives.
        IFormView view = this.getView();
        try {
            // 获取模版pkid
            long pkId = (long) view.getFormShowParameter().getCustomParam("pkId");
            // 获取数据实体定义
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            // 加载指定模版
            DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
            // A missing template is shown as a tip on the parent page, sent from this request.
            // Initialisation stops without building the call example.
            if (null == currenTemplate) {
                this.getView().getParentView()
                        .showTipNotification(TEMPLATE_NOT_EXIST);
                this.getView().sendFormAction(this.getView().getParentView());
                return;
            }
            // 从模版对象获取租户方配置的模版名称
            String name = currenTemplate.getString("name");
            // 构建文案字符串对象
            LocaleString templateName = new LocaleString();
            // The name comes from getString, which gives the plain value rather than the
            // locale-aware value that customEvent reads.
            templateName.setLocaleValue(name);
            // The label is optional on the form. Without it the name is not shown, but
            // initialisation continues.
            Label templatenameLabel = (Label) view.getControl("templatename");
            // 设置模版名称到控件前端展示
            if (templatenameLabel != null) {
                templatenameLabel.setText(templateName.getLocaleValue());
            }
            // 调用示例展示页签初始化，默认文字区域
            initCallExampleTab();
        } catch (Exception ex) {
            // A failure here includes the pkId cast, which throws when the parameter is absent.
            log.error("测试页面初始化失败", ex);
            IFormView parentView = getView().getParentView();
            // The tip is raised on the parent page through its plugin-free view, and
            // sendFormAction pushes it to that page in this response.
            view.getViewNoPlugin(parentView.getPageId()).showTipNotification("预置模板测试页面异常，请联系管理员处理。");
            view.sendFormAction(parentView);
        }
    }

    /**
     * OCR调用示例初始化，的控件区提供信息，HTML界面显示内容
     */
    private void initCallExampleTab() {
        // Re-reads the form parameters and reloads the template rather than taking them from its
        // callers.
        IFormView view = getView();
        long pkId = (long) view.getFormShowParameter().getCustomParam("pkId");
        // Passed unchanged to the front end as the view type.
        String operateKey = (String) view.getFormShowParameter().getCustomParam("operate_key");
        log.info(String.format("OCR 初始化调用示例,模版pkId:%s", pkId));
        MainEntityType dataEntityType = MetadataServiceHelper
                .getDataEntityType("cvp_template");
        // The template is not null-checked here. Both callers confirm it exists before calling,
        // and the markdown name below relies on that.
        DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
        OCRRecVO ocrRecVO = new OCRRecVO();
        String domainContextUrl = UrlService.getDomainContextUrl();
        // For example, a domain context URL of "D" gives "D/attachment/upload.do", where the front
        // end posts the test file before it sends "operate_test".
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        int fileSizeMax = 1;
        ocrRecVO.setUrl(attUrl);
        // The template key travels as the bill id, so later requests can refer to the same
        // template.
        ocrRecVO.setBillid(pkId);
        ocrRecVO.setFileSizeMax(fileSizeMax);
        // Carries the current request trace id so front-end calls can be matched with server logs.
        ocrRecVO.setTraceId(RequestContext.get().getTraceId());
        ocrRecVO.setViewType(operateKey);
        // Marks the request as a preset-template recognition, as opposed to the other OcrRecEnum
        // types.
        ocrRecVO.setType(OcrRecEnum.PRETMP.getType());
        // The template number doubles as the markdown name for the example content.
        ocrRecVO.setMarkdownName(currenTemplate.getString("number"));
        // Sent under "init", the same event name the front end uses to request this data.
        OcrControlUtils.setCustomcontrolData(view, "customtexttable",
                "init", ocrRecVO);
    }


    /**
     *  预制模板测试识别，按模板编码请求对应的OCR识别API接口
     *  银行回单的pdf用原始文件，不用转换后的
     * @param paramMap param
     * @param fileType fileType
     * @return return
     * @throws Exception 操作异常
     */
    private OcrRecResponseVO ocrPresetTemplateTest(final Map<String, String> paramMap,final
        DynamicObject template, final String fileType)
        throws Exception {
        // originFileUrl is the temporary copy of the uploaded file. fileUrl is the compressed
        // image derived from it, and fileBase64 is that image's content.
        String originFileUrl = paramMap.get(OcrTemplateCommon.ORIGIN_FILE_URL);
        String fileBase64 = paramMap.get(OcrTemplateCommon.BASE64_STR);
        String fileUrl = paramMap.get(OcrTemplateCommon.FILE_URL);
        OcrRecResponseVO responseVO;
        // Repeats the caller's check so the method can be used on its own.
        if (null == template) {
            throw new KDBizException(
                ResManager.loadKDString("预置模版不存在，请检查该预置模版是否正常", "OcrPersetTemplateTestPlugin_001", APPID_NAME));
        }
        // A later dereference of fileType needs a non-empty value.
        if (StringUtils.isEmpty(fileType)) {
            throw new KDBizException(
                ResManager.loadKDString("文件类型异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_007", APPID_NAME));
        }
        boolean isPdf = false;

        // isPdf is consulted only for the bank receipt template.
        if (fileType.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
            log.info("上传了pdf文件的预置模板测试。。。");
            isPdf = true;
        }
        String number = template.getString("number");
        // Matching on the template number is exact and case-sensitive. Each case passes an
        // endpoint path, the enum that describes its result fields, and the Base64 content to
        // presetDistinguishTestNew.
        switch (number) {
            case "OPM-CertificateOfResignation":
                responseVO = PresetTemplateUtils
                    .presetDistinguishTestNew("/demission/recognize",
                        COREnum.class, fileBase64);
                break;
            case "OPM-CertificateOfDegree":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/education/recognize",
                                CODEnum.class, fileBase64);
                break;
            case "OPM-Diploma":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/diploma/recognize",
                                DiplomaEnum.class, fileBase64);
                break;
            case "OPM-Invoice":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/vatinvoice/recognition/five",
                                InvoiceFivEnum.class, fileBase64);
                break;
            case "OPM-BankReceipt":
                // For a PDF bank receipt, the original temporary file is read and sent in place of
                // the first-page image, so every page reaches the service.
                if (isPdf) {
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, originFileUrl));
                }
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/template/bankTicket", BRNlpEnum.class, fileBase64);
                break;
            case "OPM-BankCard":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/presetocr/bankcard/recognize", BankCardEnum.class, fileBase64);
                break;
            // Front and back ID-card templates call the same endpoint and differ only in the enum
            // used to read the response.
            case "OPM-IDCardFront":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/presetocr/idcard/recognize", IDCFEnum.class, fileBase64);
                break;
            case "OPM-IdCardBack":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/presetocr/idcard/recognize", IDCBEnum.class, fileBase64);
                break;
            case "OPM-DrivingLicenseFront":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/presetocr/drivingLicense/recognize/front", DLFEnum.class, fileBase64);
                break;
            case "OPM-Passport":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/presetocr/passport/recognize", PassportEnum.class, fileBase64);
                break;
            case "OPM-GeneralSpotting":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/presetocr/general/spotting", GSEnum.class, fileBase64);
                break;
            case "OPM-GeneralTablePreset":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/table/generalTableRec/rec", GeneralTablePresetEnum.class, fileBase64);
                break;
            case "OPM-PaymentRecord":
                responseVO = PresetTemplateUtils
                        .presetDistinguishTestNew("/nlpservice/paymentExtract", PaymentRecordEnum.class, fileBase64);
                break;
            // A template number with no case here is logged with the trace id and rejected.
            default:
                String message = ResManager.loadKDString(String.format("该预置模版【%s】不存在，请检查该预置模版是否正常", number), "OcrPersetTemplateTestPlugin_005", APPID_NAME);
                log.error(String.format("OCR 预置模版测试异常 traceId:%s , 异常信息：%s", RequestContext.get().getTraceId(), message));
                throw new KDBizException(message);
        }
        // The URL returned is always the converted image path, even when a bank receipt PDF was
        // sent in its original form.
        if (responseVO != null){
            responseVO.setUrl(fileUrl);
        }else {
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。",
                    "OcrPersetTemplateTestPlugin_008", APPID_NAME));
        }
        return responseVO;
    }


}
