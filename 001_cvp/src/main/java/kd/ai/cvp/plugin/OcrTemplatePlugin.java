/*
 * Runs a step-by-step wizard form for building a custom OCR template: the user uploads a template
 * image, marks reference anchors, marks recognition regions, tests the template on a sample image,
 * and then publishes it to a remote template service. Custom controls report back through
 * customEvent, keyed by control key and event name. Toolbar buttons arrive in click, often by
 * asking a custom control to send its data back as a later customEvent. tabSelected pushes stored
 * data into the control of each step. Every cvp_template record is paired, through bindingid, with
 * a binding record that receives copies of the published fields. Editing a published record
 * (status "B") moves both records to "D". Remote responses count as successful only when errorCode
 * is 0.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.ai.cvp.common.Enum.OcrRecEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertCompleteEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertTestEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.CustomTableInfo;
import kd.ai.cvp.entity.CvpResultData;
import kd.ai.cvp.entity.OCRRecVO;
import kd.ai.cvp.entity.OcrCustomTempRecResponse;
import kd.ai.cvp.entity.OcrRecFile;
import kd.ai.cvp.entity.ReferenceAutoDataVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.renfence.RenfenceInfoVO;
import kd.ai.cvp.entity.template.TemplateDistInfoVO;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form plugin that listens for button clicks, wizard and tab item clicks, image uploads and tab
 * switches. It keeps no per-instance state, so each handler reads what it needs from the view, the
 * model or the stored record at call time.
 */
public class OcrTemplatePlugin extends AbstractFormPlugin
        implements ItemClickListener, ClickListener, UploadListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(OcrTemplatePlugin.class);

    /**
     * Fields copied from the source record when the form opens as a copy. Number, creator and
     * status are left out, so the copy gets a freshly generated number and starts without the
     * source's status.
     */
    private static final String[] OCR_TEMP_MATES = {"templateimg", "referenceimg", "name", "description", "temptageinfo",
        "temprenfenceinfo", "templatemap"};

    /**
     * Fields loaded from the stored record when the form opens an existing template for editing.
     * The number and creator are included, so the record keeps its identity.
     */
    private static final String[] OCR_TEMP_MATES_MODI = {"number", "creatorid", "name", "templateimg", "description",
        "temptageinfo", "temprenfenceinfo", "templatemap", "referenceimg"};

    /**
     * Fields mirrored onto the binding record, both when a new template is first saved and each
     * time it is published. Status and algoid are included, so the binding record follows the
     * publish state and the remote id.
     */
    private static final String[] OCR_TEMP_MATES_BIDING = {"number", "name", "modifierid", "modifydate", "isvalid",
        "status", "creatorid", "createdate", "templateimg", "description", "temptageinfo", "temprenfenceinfo",
        "templatemap", "referenceimg", "algoid"};

    /**
     * Control key of the wizard whose steps the user moves through.
     */
    private static final String KEY_GUIDE = "wizardap";

    /**
     * Control key of the tab container whose tab switches are handled by tabSelected.
     */
    private static final String KEY_GUIDECONTENT = "guidecontent";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BILL_PLUGIN_NAME = "ai-cvp-plugin";

    /**
     * Wires this plugin to the toolbar buttons, the two image areas and the two re-upload buttons.
     * It listens for both clicks and uploads, adds item clicks on the wizard and the tab, and adds
     * tab selection on the tab container. A control key missing from the form would make a
     * getControl cast or call fail here.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnsave", "btncancel", "templateimg", "testimage", "btncomplete",
            "templateinfo", "renfencefiled", "distinguishfiled", "templatetest", "templatecomplete", "btnimagetestagain");
        Image image = (Image)this.getView().getControl("imageap");
        Button btnImageAgain = (Button)this.getView().getControl("btnimageagain");
        Button btnImageTestAgain = (Button)this.getView().getControl("btnimagetestagain");
        Image testimageap = (Image)this.getView().getControl("testimageap");
        Wizard wizard = (Wizard)this.getView().getControl(KEY_GUIDE);
        Tab guide = (Tab)this.getView().getControl(KEY_GUIDECONTENT);
        image.addClickListener(this);
        image.addUploadListener(this);
        testimageap.addClickListener(this);
        testimageap.addUploadListener(this);
        btnImageAgain.addClickListener(this);
        btnImageAgain.addUploadListener(this);
        btnImageTestAgain.addClickListener(this);
        btnImageTestAgain.addUploadListener(this);
        wizard.addClickListener(this);
        guide.addItemClickListener(this);
        wizard.addItemClickListener(this);
        guide.addTabSelectListener(this);
    }

    /**
     * Accepts a new template image. Only the first URL of the event is used, and only while the
     * wizard is on the templateinfo step. The stream from the image file service is checked
     * against the file's suffix. An accepted image replaces the preview and the templateimg value;
     * a rejected one cancels the upload with a tip.
     */
    @Override
    public void upload(UploadEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object[] urls = evt.getUrls();
        // An event without URLs is ignored.
        if (urls.length > 0) {
            InputStream inputStream = null;
            try {
                String tempUrl = urls[0].toString();
                // This is the text after the last dot. Without a dot, lastIndexOf returns -1 and
                // the whole URL becomes the suffix.
                String suffixStr = tempUrl.substring(tempUrl.lastIndexOf('.') + 1);
                // Uploads made on other steps, such as the test image, leave the model untouched
                // here.
                if (!"templateinfo".equals(OcrControlUtils.getGuideCurrenName(view))) {
                    return;
                }
                log.info("文件服务器获取图片路径。");
                String imageFullUrl = UrlService.getImageFullUrl(urls[0].toString());
                DynamicObject template = model.getDataEntity();
                long pkValue = (Long)template.getPkValue();
                String imagePath = (String)model.getValue("templateimg");
                // Tells a saved template apart from one that exists only in the form; the deletion
                // rule below depends on this.
                boolean exists = QueryServiceHelper.exists("cvp_template", pkValue);
                inputStream = FileServiceFactory.getImageFileService().getInputStream(urls[0].toString());
                // An empty result counts as acceptance; any other text is shown to the user as the
                // reason for rejection.
                String result = StreamHandleUtils.validFileType(inputStream, suffixStr);
                StreamHandleUtils.closeResource(inputStream);
                if (StringUtils.isEmpty(result)) {
                    // A record not yet in cvp_template holds its previous image only in the file
                    // service, so that file is deleted once the new one is accepted. A copy's
                    // path still belongs to its source, and for a saved record the old path
                    // stays, because confirmCallBack decides whether it is deleted.
                    if (!exists && StringUtils.isNotEmpty(imagePath)
                        && !Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("iscopy"))) {
                        FileService imageFileService = FileServiceFactory.getImageFileService();
                        imageFileService.delete(imagePath);
                    }
                    // The preview gets the full URL, but the model keeps the relative path that
                    // the file service uses.
                    Image imageap = (Image)this.getControl("imageap");
                    imageap.setUrl(imageFullUrl);
                    // Setting templateimg fires propertyChanged. For a saved template with
                    // anchors, that handler asks whether the annotations should be cleared.
                    model.setValue("templateimg", urls[0]);
                    return;
                }
                // Cancelling keeps the rejected file from being bound to the control.
                evt.setCancel(true);
                view.showTipNotification(result);
            } catch (IOException e) {
                log.error("io exception", e);
                view.showErrorNotification("上传图片失败，请稍后重试。");
                evt.setCancel(true);
            } finally {
                StreamHandleUtils.closeResource(inputStream);
            }
        }
    }

    /**
     * Fills a new form from the record named by the billId parameter, either as a copy or for
     * editing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initCopyOrModify();
    }

    /**
     * The publish button is hidden until the templatecomplete tab is selected, where tabSelected
     * shows it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "btncomplete");
    }

    /**
     * Rebuilds the image preview from the stored relative path, because the Image control holds
     * only a URL and not the bound value. The test re-upload button starts hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        String url = (String)model.getValue("templateimg");
        if (StringUtils.isNotEmpty(url)) {
            Image imageap = (Image)this.getControl("imageap");
            String imageFullUrl = UrlService.getImageFullUrl(url);
            imageap.setUrl(imageFullUrl);
        }
        this.getView().setVisible(Boolean.FALSE, "btnimagetestagain");
    }

    /**
     * Central dispatcher for messages from the three custom controls. A message is first checked
     * by checkWebStatus, and a true result ends handling at once. The model cache is refreshed
     * after every handled message. Any exception becomes an error dialog plus a log entry, so a
     * failing remote call never escapes to the platform.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        try {
            log.info("模板编码：{} -控件key:{},控件参数: args:{}", model.getValue("number"), key, args);
            if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
                return;
            }
            if ("customrenfence".equals(key)) {
                // "init" only hides the previous button; it then falls through the chain below
                // without matching any branch.
                if ("init".equals(eventName)) {
                    this.getView().setVisible(Boolean.FALSE, "btnprev");
                }
                if ("rotate".equals(eventName)) {
                    // The rotated image is already saved by saveRotate, so the dirty flag is
                    // cleared to keep the form from reporting an unsaved change.
                    this.saveRotate(view, model, args);
                    model.setDataChanged(false);
                } else {
                    if ("updateFieldByBase64".equals(eventName)) {
                        // Sends the cropped area to remote text recognition and returns the text
                        // to the control.
                        this.renfenceTemplate(args, view);
                        model.setDataChanged(false);
                    } else if ("saveReferenceData".equals(eventName)) {
                        // The control answers the save button with this event; saveRenfence
                        // persists only a changed anchor.
                        this.saveRenfence(args, model);
                        model.setDataChanged(false);
                        view.showSuccessNotification(ResManager.loadKDString("保存成功", "OcrTempPlugin_12", BILL_PLUGIN_NAME));
                    } else if ("saveStep2HelperStatus".equals(eventName)) {
                        this.updateHelperStatus("saveStep2HelperStatus", args);
                        model.setDataChanged(false);
                    } else if ("closeReferenceData".equals(eventName)) {
                        // Closing the anchor step compares the control's data with the stored
                        // record, not with the model.
                        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
                        String oldRenfenceInfoStr = oldObj.getString("temprenfenceinfo");
                        RenfenceInfoVO oldRenfenceInfo = JSON.parseObject(oldRenfenceInfoStr, RenfenceInfoVO.class);
                        RenfenceInfoVO renfenceInfoVO = JSON.parseObject(args, RenfenceInfoVO.class);
                        // True when exactly one side is empty, or when both are present and the
                        // anchors differ. Examples: args empty and stored empty gives no change;
                        // args filled and stored empty gives a change; both filled with equal
                        // anchors gives no change.
                        if ((!StringUtils.isEmpty(args) || !StringUtils.isEmpty(oldRenfenceInfoStr))
                            && (!StringUtils.isNotEmpty(args) || !StringUtils.isNotEmpty(oldRenfenceInfoStr)
                                || !renfenceInfoVO.getAnchor().equals(oldRenfenceInfo.getAnchor()))) {
                            // The new anchors go into the model without being saved. In the entity
                            // state only temprenfenceinfo is flagged as business-changed, and
                            // number is explicitly unflagged, so the unsaved change shows on the
                            // reference field.
                            model.setValue("temprenfenceinfo", args);
                            MainEntityType dataEntityType = model.getDataEntityType();
                            DataEntityState dataEntityState = model.getDataEntity().getDataEntityState();
                            int numberOrdinal = dataEntityType.getProperty("number").getOrdinal();
                            int ocrRenfenceInfoOrdinal = dataEntityType.getProperty("temprenfenceinfo").getOrdinal();
                            dataEntityState.setBizChanged(numberOrdinal, false);
                            dataEntityState.setBizChanged(ocrRenfenceInfoOrdinal, true);
                        } else {
                            model.setDataChanged(false);
                        }
                        // The form is closed in both cases; only the dirty state differs.
                        view.close();
                    }
                }
            } else if ("customdistinguish".equals(key)) {
                if ("saveDistinguishData".equals(eventName)) {
                    // The distinguish control answers the save button with this event;
                    // saveDistinguishInfo persists only changed regions.
                    this.saveDistinguishInfo(args, model);
                    view.showSuccessNotification(ResManager.loadKDString("保存成功", "OcrTempPlugin_12", BILL_PLUGIN_NAME));
                } else if ("saveStep3HelperStatus".equals(eventName)) {
                    this.updateHelperStatus("saveStep3HelperStatus", args);
                } else if ("closeDistinguishData".equals(eventName)) {
                    // Same change test as closeReferenceData, applied to distinguishPos. A
                    // difference marks the model dirty and stores the regions without saving.
                    TemplateDistInfoVO newDistInfo = JSON.parseObject(args, TemplateDistInfoVO.class);
                    DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
                    String oldDistInfoStr = oldObj.getString("temptageinfo");
                    TemplateDistInfoVO oldDistInfo = JSON.parseObject(oldDistInfoStr, TemplateDistInfoVO.class);
                    if ((!StringUtils.isEmpty(args) || !StringUtils.isEmpty(oldDistInfoStr))
                        && (!StringUtils.isNotEmpty(args) || !StringUtils.isNotEmpty(oldDistInfoStr)
                            || !newDistInfo.getDistinguishPos().equals(oldDistInfo.getDistinguishPos()))) {
                        model.setDataChanged(true);
                        model.setValue("temptageinfo", args);
                    } else {
                        model.setDataChanged(false);
                    }
                    view.close();
                } else if ("algoOperateType".equals(eventName)) {
                    // Fetches the list of correction types from the remote service and hands it to
                    // the distinguish control. A non-zero errorCode shows the service's
                    // description instead.
                    String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/template/postCorrectType", null);
                    log.info(model.getValue("number") + " - algo API:" + "/template/postCorrectType" + " - 返回结果:" + resultQuery);
                    AlgoResultData resultData = JSON.parseObject(resultQuery, AlgoResultData.class);
                    if (0 == resultData.getErrorCode()) {
                        OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "algoOperateType", resultData.getData());
                    } else {
                        view.showTipNotification(resultData.getDescription());
                    }
                }
            } else if ("customtexttable".equals(key)) {
                if ("operate_test".equals(eventName)) {
                    // Runs a recognition test with the sample file described in args.
                    this.doTest(eventName, args, view);
                } else if ("init".equals(eventName)) {
                    // Re-sends the upload settings when the test control starts up.
                    this.showCallExample();
                }
            }
            // The cache is refreshed after any handled message, so values set above survive the
            // next request.
            model.updateCache();
        } catch (Exception e1) {
            view.showErrMessage(e1.getMessage(), ResManager.loadKDString("识别异常:", "OcrTempPlugin_11", BILL_PLUGIN_NAME));
            log.error(model.getValue("number") + " - 控件: " + key + "操作码: " + eventName + "识别异常: " + e1.getMessage()
                + "agrs参数: " + args, e1);
        }
    }

    /**
     * Runs one template test and always answers the customtexttable control. Success sends the
     * response under the incoming event name. Failure sends an "error" payload holding the file
     * URL and the message. fileUrl stays "" when the failure happens before the file has been
     * prepared. Unexpected exceptions also show an error notification; business and IO exceptions
     * do not.
     */
    private void doTest(String eventName, String args, IFormView view) {
        String fileUrl = "";
        String number = "";
        DynamicObject currenObjTemp = null;
        try {
            IDataModel model = view.getModel();
            number = (String)model.getValue("number");
            // Testing uses the stored record, so annotations that have not been saved are not
            // tested.
            currenObjTemp = OcrControlUtils.getCurrenObjTemplate(model);
            if (currenObjTemp == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的自定义模版不存在，请检查该模版是否正常", number), "OcrTemplatePlugin_001", BILL_PLUGIN_NAME));
            }
            OcrRecFile ocrRecFile = JSON.parseObject(args, OcrRecFile.class);
            if (ocrRecFile == null) {
                throw new KDBizException(ResManager.loadKDString("自定义模板测试异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_007", BILL_PLUGIN_NAME));
            }
            // preRequest must return both base64Str and fileUrl; alertMsg is optional and is only
            // shown as a tip.
            Map<String, String> paramMap = OcrTemplateCommon.preRequest(ocrRecFile);
            if (paramMap.isEmpty() || !paramMap.containsKey("base64Str") || !paramMap.containsKey("fileUrl")) {
                throw new KDBizException(ResManager.loadKDString("文件处理异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_003", BILL_PLUGIN_NAME));
            }
            fileUrl = paramMap.get("fileUrl");
            if (StringUtils.isNotEmpty(paramMap.get("alertMsg"))) {
                this.getView().showTipNotification(paramMap.get("alertMsg"));
            }
            OcrCustomTempRecResponse responseVO = this.ocrCustomTemplateTest(paramMap, currenObjTemp);
            if (responseVO == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrTemplatePlugin_007", BILL_PLUGIN_NAME));
            }
            // The response carries the sample's URL back so the control can show the image beside
            // the result.
            responseVO.setUrl(fileUrl);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", eventName, responseVO);
        } catch (KDBizException | IOException kde) {
            log.error("自定义模板测试，业务异常", kde);
            String message = kde.getMessage();
            Map<String,Object> toWeb = new HashMap<>(3);
            toWeb.put("url", fileUrl);
            toWeb.put("message", message);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "error", toWeb);
        } catch (Exception e) {
            log.error("未知异常", e);
            String message = e.getMessage();
            view.showErrorNotification(message);
            Map<String,Object> toWeb = new HashMap<>(3);
            toWeb.put("url", fileUrl);
            toWeb.put("message", message);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "error", toWeb);
        }
    }

    /**
     * Calls the remote test endpoint with the stored template and a sample image. The template
     * data is the distinguishPos map from temptageinfo, extended with the anchor from
     * temprenfenceinfo. The sample is sent as rImageBase64 and the stored reference image as
     * tImageBase64. On success, table rows whose cells are all blank are removed, and the stored
     * table field definitions are attached. On failure, a KDBizException carries the text mapped
     * by AlgoInfoConvertTestEnum, or the service description when the enum has no text.
     */
    private OcrCustomTempRecResponse ocrCustomTemplateTest(Map<String, String> paramMap, DynamicObject currenObjTemp) throws Exception {
        OcrCustomTempRecResponse response = new OcrCustomTempRecResponse();
        String fileBase64 = paramMap.get("base64Str");
        String tempPath = currenObjTemp.getString("referenceimg");
        // The data-URL prefix is stripped so that only raw base64 text is sent.
        String tImageBase64 = OcrControlUtils.imageToBase64(tempPath).replaceAll("data:image/png;base64,", "");
        String disStr = currenObjTemp.getString("temptageinfo");
        Map<String, Object> templateData = new HashMap<>(4);
        if (StringUtils.isNotEmpty(disStr)) {
            Map<String, Object> disMap = JSON.parseObject(disStr);
            disMap.remove("distinguishData");
            // When temptageinfo is empty, templateData stays an empty map and only the anchor is
            // added below.
            templateData = (Map)disMap.get("distinguishPos");
        }
        String tempRenfenceInfo = (String)currenObjTemp.get("temprenfenceinfo");
        if (StringUtils.isNotEmpty(tempRenfenceInfo)) {
            JSONObject jsonObject = JSON.parseObject(tempRenfenceInfo);
            Object anchor = jsonObject.get("anchor");
            templateData.put("anchor", anchor);
        }

        log.info("自定义模板编码：{},模板锚点和识别信息json:{}", currenObjTemp.getString("number"), JSON.toJSON(templateData));
        String templateDataStr = JSON.toJSONString(templateData);
        List<NameValuePair> list = new ArrayList<>(4);
        // All three form fields are sent only when the sample has base64 content; otherwise the
        // body is empty.
        if (StringUtils.isNotEmpty(fileBase64)) {
            list.add(new BasicNameValuePair("templateData", templateDataStr));
            list.add(new BasicNameValuePair("rImageBase64", fileBase64));
            list.add(new BasicNameValuePair("tImageBase64", tImageBase64));
        }
        RequestContext rc = RequestContext.get();
        log.info(currenObjTemp.get("number") + " - traceId: " + rc.getTraceId() + " - 测试请求数据 - templateData :" + templateDataStr);
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/test", httpEntity);
        log.info(currenObjTemp.get("number") + " 模板 - 接口:" + "/template/test" + " - traceId: " + RequestContext.get().getTraceId());
        OcrAlgoDistingshInfo info = JSON.parseObject(resultStr, OcrAlgoDistingshInfo.class);
        int errorCode = info.getErrorCode();
        if (0 == errorCode) {
            String tageInfoStr = currenObjTemp.getString("temptageinfo");
            Map<String, Object> tageInfo = JSON.parseObject(tageInfoStr);
            Map<String, Object> distinguishData = tageInfo == null ? null : (Map)tageInfo.get("distinguishPos");
            // The table field definitions come from the stored tags, not from the remote result.
            // They are returned as tableField; without tags there are none.
            Object tableField = distinguishData == null ? null : distinguishData.get("table");
            AlgoData data = info.getData();
            Map<String, List<List<Object>>> tables = data.getOcrResult().getTable();
            if (tables != null) {
                // drop rows whose cells are all blank
                Iterator<List<List<Object>>> tableIt = tables.values().iterator();

                // Removes every row whose cells all count as blank. A row of three blank cells
                // counts 3, which equals its size, so it is removed. A row with one filled cell
                // and one blank cell counts 1 against a size of 2 and stays. An empty row counts 0
                // against a size of 0 and is removed as well.
                while(tableIt.hasNext()) {
                    List<List<Object>> table = tableIt.next();
                    int nullCount = 0;
                    ListIterator<List<Object>> rowsIt = table.listIterator();

                    while(rowsIt.hasNext()) {
                        List<Object> row = rowsIt.next();
                        Iterator<Object> cellIterator = row.iterator();

                        while(cellIterator.hasNext()) {
                            Object cell = cellIterator.next();
                            if (kd.bos.dataentity.utils.StringUtils.isBlank(cell)) {
                                ++nullCount;
                            }
                        }

                        if (nullCount == row.size()) {
                            // Removal goes through the ListIterator so the table can shrink while
                            // it is being walked.
                            rowsIt.remove();
                        }

                        // The counter belongs to the table's loop, so it must be reset for each
                        // row; otherwise blanks would accumulate across rows.
                        nullCount = 0;
                    }
                }
            }

            if (tableField != null) {
                // The stored table definitions are serialized with toString and parsed again into
                // CustomTableInfo objects.
                List<CustomTableInfo> customTableInfos = JSON.parseArray(tableField.toString(), CustomTableInfo.class);
                response.setTableField(customTableInfos);
            }

            response.setOcrData(data);
            response.setJsonData(data.getOcrResult());
            return response;
        } else {
            String description = info.getDescription();
            // A message mapped for this error code takes priority over the service's own
            // description.
            String message = AlgoInfoConvertTestEnum.getMessage(errorCode);
            if (StringUtils.isNotEmpty(message)) {
                description = message;
            }
            throw new KDBizException(description);
        }
    }

    /**
     * Helper-step flags are stored per user in cvp_template_config, keyed by the current user id.
     * When no config exists yet, one is created for this user; the step-2 key also starts
     * step3HelperStatus at "1".
     */
    private void updateHelperStatus(String key, String args) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        DynamicObject config = OcrControlUtils.getStatusByTemplateConfig(userId);
        if (config == null) {
            MainEntityType templateConfig = MetadataServiceHelper.getDataEntityType("cvp_template_config");
            config = new DynamicObject(templateConfig);
            config.set("userid", userId);
            config.set("modifydate", new Date());
            if ("saveStep2HelperStatus".equals(key)) {
                config.set("step2HelperStatus", args);
                config.set("step3HelperStatus", "1");
            } else if ("saveStep3HelperStatus".equals(key)) {
                config.set("step3HelperStatus", args);
            }
            SaveServiceHelper.save(new DynamicObject[] {config});
        } else {
            if ("saveStep2HelperStatus".equals(key)) {
                config.set("step2HelperStatus", args);
            } else if ("saveStep3HelperStatus".equals(key)) {
                config.set("step3HelperStatus", args);
            }
            config.set("modifydate", new Date());
            SaveServiceHelper.update(config);
        }
    }

    /**
     * Persists new anchor data unless the template has status "C". A change is assumed when either
     * side fails to parse. Otherwise a change is detected by comparing anchors with the stored
     * record. The reference image falls back to templateimg when the model's referenceimg text is
     * empty. updateTemplate then saves, and demotes a published template.
     */
    public void saveRenfence(String renfenceInfo, IDataModel model) {
        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
        RenfenceInfoVO renfenceInfoVO = JSON.parseObject(renfenceInfo, RenfenceInfoVO.class);
        RenfenceInfoVO oldRenfenceInfo = JSON.parseObject(oldObj.getString("temprenfenceinfo"), RenfenceInfoVO.class);
        String status = (String)model.getValue("status");
        if (!"C".equals(status)) {
            if (oldRenfenceInfo == null || renfenceInfoVO == null ||
                !renfenceInfoVO.getAnchor().equals(oldRenfenceInfo.getAnchor())) {
                String imgeReferenceUrl = String.valueOf(model.getValue("referenceimg"));
                if (StringUtils.isEmpty(imgeReferenceUrl)) {
                    imgeReferenceUrl = (String)model.getValue("templateimg");
                }
                model.setValue("referenceimg", imgeReferenceUrl);
                model.setValue("temprenfenceinfo", renfenceInfo);
                this.updateTemplate(model);
            }
        }
    }

    /**
     * Persists new recognition regions unless the template has status "C". A change is assumed
     * when either side fails to parse; otherwise the stored distinguishPos is compared.
     * updateTemplate handles the save and the demotion from "B" to "D".
     */
    public void saveDistinguishInfo(String distinguishInfo, IDataModel model) {
        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
        TemplateDistInfoVO newDistInfo = JSON.parseObject(distinguishInfo, TemplateDistInfoVO.class);
        TemplateDistInfoVO oldDistInfo = JSON.parseObject(oldObj.getString("temptageinfo"), TemplateDistInfoVO.class);
        String status = (String)model.getValue("status");
        if (!"C".equals(status)) {
            if (oldDistInfo == null || newDistInfo == null ||
                !newDistInfo.getDistinguishPos().equals(oldDistInfo.getDistinguishPos())) {
                model.setValue("temptageinfo", distinguishInfo);
                this.updateTemplate(model);
                model.setDataChanged(false);
            }
        }
    }

    /**
     * Runs for every property change, but acts only when templateimg changes on a saved template
     * that already has anchors. In that case the user must confirm that the annotations will be
     * cleared. Each call queries whether the record exists.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IDataModel model = this.getModel();
        long pkValue = (Long)model.getDataEntity().getPkValue();
        log.info(model.getValue("number") + " 模板信息发生变更 主键PKID : " + pkValue);
        String renfence = (String)model.getValue("temprenfenceinfo");
        boolean exists = QueryServiceHelper.exists("cvp_template", pkValue);
        if (exists && StringUtils.isNotEmpty(renfence) && "templateimg".equals(key)) {
            this.isOkUpdateImage(this.getView(), model);
        }
    }

    /**
     * Handles the toolbar buttons, with behaviour that depends on the current wizard step. On the
     * annotation steps, save and cancel do not touch the model. Instead they send a request to the
     * custom control, which replies with a customEvent that does the work. Any other key shows a
     * tip, and any exception is reported as an error dialog and logged.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        try {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String guideKey = OcrControlUtils.getGuideCurrenName(view);
            String status = (String)model.getValue("status");
            switch(key) {
                case "btnsave":
                    // On the info step a save happens only outside status "C"; with "C" none of
                    // the branches runs.
                    if ("templateinfo".equals(guideKey) && !"C".equals(status)) {
                        CvpResultData cvpResultData = this.save(view, model);
                        String code = cvpResultData.getCode();
                        String message = cvpResultData.getMessage();
                        // Code "100" means success and "0" means a validation or save failure;
                        // other codes show nothing.
                        if ("100".equals(code)) {
                            view.showSuccessNotification(cvpResultData.getMessage());
                            break;
                        }

                        if ("0".equals(code)) {
                            view.showTipNotification(message);
                        }
                    } else if ("renfencefiled".equals(guideKey)) {
                        // The empty payload asks the anchor control to reply with its data through
                        // saveReferenceData.
                        OcrControlUtils.setCustomcontrolData(view, "customrenfence", "saveReferenceData", "");
                    } else if ("distinguishfiled".equals(guideKey)) {
                        OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "saveDistinguishData", "");
                    }
                    break;
                case "btncancel":
                    if ("renfencefiled".equals(guideKey)) {
                        // The anchor control replies through closeReferenceData, which decides the
                        // dirty state and closes the form.
                        OcrControlUtils.setCustomcontrolData(view, "customrenfence", "closeReferenceData", "");
                    } else if ("distinguishfiled".equals(guideKey)) {
                        OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "closeDistinguishData", "");
                    } else {
                        view.close();
                    }
                    break;
                case "btncomplete":
                    this.ocrTempLateComplete(view, model);
                    break;
                default:
                    view.showTipNotification(ResManager.loadKDString("操作不存在", "OcrTempPlugin_17", BILL_PLUGIN_NAME));
            }
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString(key + " - 模板操作按钮区异常 ", "OcrTempPlugin_2", BILL_PLUGIN_NAME));
            log.error(this.getModel().getValue("number") + " - 模板" + key + "操作异常 " + e.getMessage() + "", e);
        }
    }

    /**
     * Sends the image area chosen in the anchor control to remote text recognition. The recognized
     * text is returned to the control in a new ReferenceAutoDataVO. That object keeps the
     * request's netWorkCount and ID and has a localized label. A blank image string sends nothing.
     * A non-zero errorCode shows the service description.
     */
    private void renfenceTemplate(String args, IFormView view) throws Exception {
        ReferenceAutoDataVO referenceDataVO = JSON.parseObject(args, ReferenceAutoDataVO.class);
        String requestData = referenceDataVO.getRequestData().replaceAll("data:image/png;base64,", "");
        if (StringUtils.isNotEmpty(requestData)) {
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            IDataModel model = view.getModel();
            log.info(model.getValue("number") + " 模板 - 接口:" + "/template/textRecognize" + " - traceId: " + RequestContext.get().getTraceId());
            Map<String, Object> obj = JSON.parseObject(resultStr);
            // The cast assumes errorCode is present and numeric in the response.
            int errorCode = (Integer)obj.get("errorCode");
            if (0 == errorCode) {
                String data = obj.get("data").toString();
                ReferenceAutoDataVO demoData = new ReferenceAutoDataVO(referenceDataVO.getNetWorkCount(), referenceDataVO.getID(), ResManager.loadKDString("参考字段", "OcrTempPlugin_24", BILL_PLUGIN_NAME), data);
                OcrControlUtils.setCustomcontrolData(view, "customrenfence", "updateFieldByBase64", demoData);
            } else {
                String description = (String)obj.get("description");
                view.showTipNotification(description);
            }
        }

    }

    /**
     * Saves a rotated reference image sent as base64 text. Both annotation fields are cleared in
     * the stored record and in the model, so marks made on the earlier image do not remain. A
     * published template is demoted to "D", together with its binding record. The stored record is
     * updated directly, while the model gets the same values so the form matches the database.
     */
    private void saveRotate(IFormView view, IDataModel model, String args) throws IOException {
        String imagePath = OcrControlUtils.base64ToImage(view, args);
        DynamicObject template = OcrControlUtils.getCurrenObjTemplate(model);
        String status = template.getString("status");
        if ("B".equals(status)) {
            template.set("status", "D");
            this.setBingdinDataStatus(template.get("bindingid"), "D");
        }

        template.set("temptageinfo", null);
        template.set("temprenfenceinfo", null);
        template.set("referenceimg", imagePath);
        template.set("modifierid", String.valueOf(RequestContext.get().getCurrUserId()));
        template.set("modifydate", new Date());
        model.setValue("temptageinfo", null);
        model.setValue("temprenfenceinfo", null);
        model.setValue("referenceimg", imagePath);
        model.setValue("modifierid", String.valueOf(RequestContext.get().getCurrUserId()));
        // modifydate is taken from the stored record so the form and the database carry the same
        // timestamp.
        model.setValue("modifydate", template.get("modifydate"));
        SaveServiceHelper.update(new DynamicObject[] {template});
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "OcrTempPlugin_12", BILL_PLUGIN_NAME));
    }

    /**
     * Stamps the modifier and date, then updates the model's entity. A published template drops to
     * "D", together with its binding record. Afterwards the dirty flag is cleared and the cache
     * refreshed, because the entity is now saved.
     */
    public void updateTemplate(IDataModel model) {
        model.setValue("modifydate", new Date());
        model.setValue("modifierid", String.valueOf(RequestContext.get().getCurrUserId()));
        DynamicObject template = model.getDataEntity();
        String status = template.getString("status");
        if ("B".equals(status)) {
            template.set("status", "D");
            this.setBingdinDataStatus(template.get("bindingid"), "D");
        }

        SaveServiceHelper.update(new DynamicObject[] {template});
        model.setDataChanged(false);
        model.updateCache();
    }

    /**
     * Runs only when the form was opened with a billId parameter. With iscopy true, the name gets
     * the copy suffix in the zh_TW and zh_CN values, a new number with prefix OCRTEMPLATE- is
     * generated, and the OCR_TEMP_MATES fields are copied. Otherwise the OCR_TEMP_MATES_MODI
     * fields are loaded for editing. A missing iscopy counts as false, and a record that cannot be
     * found leaves the form empty.
     */
    private void initCopyOrModify() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long billId = (Long)view.getFormShowParameter().getCustomParam("billId");
        if (billId != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            Boolean isCopy = (Boolean)parameter.getCustomParam("iscopy");
            if (isCopy == null) {
                isCopy = Boolean.FALSE;
            }

            String entyName = model.getDataEntityType().getName();
            DynamicObject ocrSchema = BusinessDataServiceHelper.loadSingleFromCache(billId, entyName);
            if (ocrSchema != null) {
                if (isCopy) {
                    String copyStr = ResManager.loadKDString("(副本)", "OcrTempPlugin_0", BILL_PLUGIN_NAME);
                    ILocaleString name = (ILocaleString)ocrSchema.get("name");
                    name.setLocaleValue_zh_TW(name.getLocaleValue_zh_TW() + copyStr);
                    name.setLocaleValue_zh_CN(name.getLocaleValue_zh_CN() + copyStr);
                    model.setValue("name", name);
                    model.setValue("number", OcrControlUtils.geNumberCode("OCRTEMPLATE-"));
                    // The preview is set from the source image URL, because the Image control is
                    // not bound to templateimg.
                    Image imageap = (Image)this.getControl("imageap");
                    String url = String.valueOf(ocrSchema.get("templateimg"));
                    String imageFullUrl = UrlService.getImageFullUrl(url);
                    imageap.setUrl(imageFullUrl);

                    for (String prop : OCR_TEMP_MATES) {
                        model.setValue(prop, ocrSchema.get(prop));
                    }
                } else {
                    Image imageap = (Image)this.getControl("imageap");
                    String url = String.valueOf(ocrSchema.get("templateimg"));
                    String imageFullUrl = UrlService.getImageFullUrl(url);
                    imageap.setUrl(imageFullUrl);

                    for (String prop : OCR_TEMP_MATES_MODI) {
                        model.setValue(prop, ocrSchema.get(prop));
                    }
                }
            }
        }

    }

    /**
     * Publishes the template to the remote service. When algoid is set, /template/query reports in
     * data.result whether the remote template still exists. A result of true leads to synchronize
     * under the same id; false leads to create. Without algoid, code stays 0 and status stays
     * false, so a create is sent. A response that cannot be read shows its description and stops.
     * A non-zero code is reported through sendAlgoMessage.
     */
    private void ocrTempLateComplete(IFormView view, IDataModel model) throws Exception {
        DynamicObject temp = OcrControlUtils.getCurrenObjTemplate(model);
        String fid = temp.getPkValue().toString();
        int code = 0;
        boolean status = false;
        Map<String, Object> query = new HashMap<>();
        String algoId = (String)temp.get("algoid");
        if (StringUtils.isNotEmpty(algoId)) {
            List<OcrParam> params = new ArrayList<>(2);
            params.add(new OcrParam("ocrId", algoId));
            String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/template/query", params);
            log.info(temp.get("number") + " - algo API:" + "/template/query" + " - 参数:  ocrId=" + algoId);
            query = JSON.parseObject(resultQuery);

            try {
                code = (Integer)query.get("errorCode");
                Map<String, Object> data = (Map)query.get("data");
                status = (Boolean)data.get("result");
            } catch (Exception e) {
                String description = (String)query.get("description");
                view.showTipNotification(description);
                log.error(temp.get("number") + " - algo API:" + "/template/query" + " - 参数: templateId:" + fid + "返回结果:" + resultQuery);
                return;
            }
        }

        if (0 == code) {
            String tempPath = (String)temp.get("referenceimg");
            String tImageBase64 = OcrControlUtils.imageToBase64(tempPath).replaceAll("data:image/png;base64,", "");
            // Uses the model's annotation values, built by getTageString, while the image comes
            // from the stored reference path.
            String templateData = this.getTageString(model);
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", tImageBase64));
            list.add(new BasicNameValuePair("templateData", templateData));
            if (status) {
                this.synchronizeTemplateByAlgo(view, temp, algoId, list);
            } else {
                this.creatTemplateByAlgo(view, temp, fid, list);
            }
            model.setDataChanged(false);
            model.updateCache();
        } else {
            this.sendAlgoMessage(view, query);
        }
    }

    /**
     * Copies the OCR_TEMP_MATES_BIDING fields from the template onto its binding record and marks
     * that record with bindingdata "1". When the binding record cannot be loaded, nothing is
     * written.
     */
    private void updateBindingData(DynamicObject template) {
        Object pkId = template.get("bindingid");
        DynamicObject bindingTemplate = BusinessDataServiceHelper.loadSingle(pkId, "cvp_template");
        if (bindingTemplate != null) {
            for (String key : OCR_TEMP_MATES_BIDING) {
                Object value = template.get(key);
                bindingTemplate.set(key, value);
            }

            bindingTemplate.set("bindingdata", "1");
            SaveServiceHelper.save(new DynamicObject[] {bindingTemplate});
        }

    }

    /**
     * Loads the binding record by its id and updates only its status. The record is expected to
     * exist, because no null check is made.
     */
    private void setBingdinDataStatus(Object pkId, String status) {
        DynamicObject bindingData = BusinessDataServiceHelper.loadSingle(pkId, "cvp_template");
        bindingData.set("status", status);
        SaveServiceHelper.update(bindingData);
    }

    /**
     * templateId is this record's primary key. On success the returned ocrId is stored as algoid,
     * status becomes "B", and bindingdata on this record is "0", while the binding copy gets the
     * published fields and carries "1".
     */
    private void creatTemplateByAlgo(IFormView view, DynamicObject temp, String fid, List<NameValuePair> list) throws Exception {
        if (StringUtils.isNotEmpty(fid)) {
            list.add(new BasicNameValuePair("templateId", fid));
            list.add(new BasicNameValuePair("sourceId", "cvp-ocr"));
        }

        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/create", httpEntity);
        Map<String, Object> obj = JSON.parseObject(resultStr);
        int errorCode = (Integer)obj.get("errorCode");
        if (0 == errorCode) {
            Map<String, Object> data = (Map)obj.get("data");
            this.getModel().setValue("status", "B");
            this.getModel().setValue("algoid", data.get("ocrId"));
            temp.set("status", "B");
            temp.set("bindingdata", "0");
            temp.set("algoid", data.get("ocrId"));
            SaveServiceHelper.update(temp);
            this.updateBindingData(temp);
            view.showSuccessNotification(ResManager.loadKDString("模板，发布成功", "OcrTempPlugin_13", BILL_PLUGIN_NAME));
        } else {
            this.sendAlgoMessage(view, obj);
        }

    }

    /**
     * Updates an existing remote template under the same ocrId. On success status becomes "B" and
     * the binding copy gets the published fields.
     */
    private void synchronizeTemplateByAlgo(IFormView view, DynamicObject temp, String algoId, List<NameValuePair> list) throws Exception {
        list.add(new BasicNameValuePair("ocrId", algoId));
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/synchronize", httpEntity);
        Map<String, Object> obj = JSON.parseObject(resultStr);
        int errorCode = (Integer)obj.get("errorCode");
        if (0 == errorCode) {
            this.getModel().setValue("status", "B");
            temp.set("status", "B");
            SaveServiceHelper.update(new DynamicObject[] {temp});
            this.updateBindingData(temp);
            view.showSuccessNotification(ResManager.loadKDString("模板，发布成功", "OcrTempPlugin_13", BILL_PLUGIN_NAME));
        } else {
            this.sendAlgoMessage(view, obj);
        }

    }

    /**
     * Shows the text mapped by AlgoInfoConvertCompleteEnum for the response's errorCode, or the
     * response's own description when no text is mapped.
     */
    public void sendAlgoMessage(IFormView view, Map<String, Object> obj) {
        String description = (String)obj.get("description");
        int code = (Integer)obj.get("errorCode");
        String message = AlgoInfoConvertCompleteEnum.getMessage(code);
        if (StringUtils.isNotEmpty(message)) {
            description = message;
        }

        view.showTipNotification(description);
    }

    /**
     * Builds the templateData JSON for publishing from the model's values. Example: a temptageinfo
     * of {"distinguishPos":{"table":[...]}} and a temprenfenceinfo of {"anchor":[...]} give
     * {"table":[...],"anchor":[...]}. With both fields empty the result is {}.
     */
    private String getTageString(IDataModel model) {
        String disStr = (String)model.getValue("temptageinfo");
        Map<String, Object> templateData = new HashMap<>(4);
        if (StringUtils.isNotEmpty(disStr)) {
            Map<String, Object> disMap = JSON.parseObject(disStr);
            templateData = (Map)disMap.get("distinguishPos");
        }

        String tempRenfenceInfo = (String)model.getValue("temprenfenceinfo");
        if (StringUtils.isNotEmpty(tempRenfenceInfo)) {
            JSONObject jsonObject = JSON.parseObject(tempRenfenceInfo);
            Object anchor = jsonObject.get("anchor");
            templateData.put("anchor", anchor);
        }

        return JSON.toJSONString(templateData);
    }

    /**
     * Validates the basic info in this order: a non-empty number, a number not used by a different
     * record, a non-empty name in the current locale, and a template image. The first failure is
     * returned as an error result, which save treats by its code "0". A stored record with the
     * same number and the same primary key is not a conflict, so re-saving a record passes.
     */
    CvpResultData volidTemplateInfo(IDataModel model) {
        String number = (String)model.getValue("number");
        if (StringUtils.isEmpty(number)) {
            return CvpResultData.resultError(ResManager.loadKDString("模板编码不能为空,请先填写模板编码", "OcrTempPlugin_19", BILL_PLUGIN_NAME));
        } else {
            DynamicObject obj = OcrControlUtils.getObjByTempalteNumber(number);
            Long pkValue = (Long)model.getDataEntity().getPkValue();
            if (obj != null && pkValue.compareTo((Long)obj.getPkValue()) != 0) {
                String res = ResManager.loadKDString("编码已经存在,请重新输入", "OcrTempPlugin_18", BILL_PLUGIN_NAME);
                return CvpResultData.resultError(number + res);
            } else {
                OrmLocaleValue localeValue = (OrmLocaleValue)model.getValue("name");
                String ftempname = localeValue.getLocaleValue();
                if (StringUtils.isEmpty(ftempname)) {
                    return CvpResultData.resultError(ResManager.loadKDString("模板名称不能为空,请先填写模板名称", "OcrTempPlugin_3", BILL_PLUGIN_NAME));
                } else {
                    String url = String.valueOf(model.getValue("templateimg"));
                    return StringUtils.isEmpty(url) ? CvpResultData.resultError(ResManager.loadKDString("模板图片不能为空,请先上传模板图片", "OcrTempPlugin_4", BILL_PLUGIN_NAME)) : CvpResultData.resultOk();
                }
            }
        }
    }

    /**
     * Asks for confirmation when the model's image path differs from the stored one, and returns
     * true when the dialog was shown. The answer arrives later in confirmCallBack under the id
     * updateImageCallBack.
     */
    private boolean isOkUpdateImage(IFormView view, IDataModel model) {
        DynamicObject currenObjTemplate = OcrControlUtils.getCurrenObjTemplate(model);
        if (currenObjTemplate != null) {
            String newPath = (String)model.getValue("templateimg");
            String oldPath = currenObjTemplate.getString("templateimg");
            if (!newPath.equals(oldPath)) {
                view.showConfirm(ResManager.loadKDString("已标注的信息将会被清除,是否修改模板图片?", "OcrTempPlugin_21", BILL_PLUGIN_NAME), MessageBoxOptions.YesNo, new ConfirmCallBackListener("updateImageCallBack"));
                return true;
            }
        }

        return false;
    }

    /**
     * Yes deletes the old image file, clears the reference image and both annotation fields, and
     * saves; status "B" drops to "D" on this record and its binding record. No restores the old
     * path and preview. Restoring fires propertyChanged again, but the paths then match, so no
     * second confirm appears.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("updateImageCallBack".equals(e.getCallBackId())) {
            IDataModel model = this.getModel();
            DynamicObject old = OcrControlUtils.getCurrenObjTemplate(model);
            String oldTemplatePath = old.getString("templateimg");
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                FileService imageFileService = FileServiceFactory.getImageFileService();
                imageFileService.delete(oldTemplatePath);
                model.setValue("referenceimg", null);
                model.setValue("temprenfenceinfo", null);
                model.setValue("temptageinfo", null);
                DynamicObject template = model.getDataEntity();
                if ("B".equals(template.getString("status"))) {
                    template.set("status", "D");
                    this.setBingdinDataStatus(template.get("bindingid"), "D");
                }
                SaveServiceHelper.save(new DynamicObject[] {template});
            } else {
                Image imageap = (Image)this.getControl("imageap");
                String imageFullUrl = UrlService.getImageFullUrl(oldTemplatePath);
                imageap.setUrl(imageFullUrl);
                model.setValue("templateimg", oldTemplatePath);
            }

            model.setDataChanged(false);
            model.updateCache();
        }

    }

    /**
     * Saves the basic info unless the status is "C", which returns an ok result without saving.
     * Invalid input returns the validation result. A saved record is written only if
     * volidTemplateInfoChange finds a difference. A new record that is a copy first gets its own
     * copies of both image files, so its paths no longer point at the source's files.
     * addTemplateData then creates the record and its binding record.
     */
    CvpResultData save(IFormView view, IDataModel model) {
        String status = (String)model.getValue("status");
        CvpResultData cvpResultData = CvpResultData.resultOk();
        if (!"C".equals(status)) {
            cvpResultData = this.volidTemplateInfo(model);
            if ("0".equals(cvpResultData.getCode())) {
                return cvpResultData;
            }

            DynamicObject tempEntity = model.getDataEntity();
            long pkValue = (Long)tempEntity.getPkValue();
            boolean exists = QueryServiceHelper.exists("cvp_template", pkValue);
            if (exists) {
                boolean flag = this.volidTemplateInfoChange(model);
                if (flag) {
                    cvpResultData = this.updateTemplateData(tempEntity);
                } else {
                    cvpResultData = CvpResultData.resultOk(ResManager.loadKDString("模板基础信息，保存成功", "OcrTempPlugin_7", BILL_PLUGIN_NAME));
                }
            } else {
                FormShowParameter parameter = view.getFormShowParameter();
                Boolean isCopy = (Boolean)parameter.getCustomParam("iscopy");
                if (isCopy == null) {
                    isCopy = Boolean.FALSE;
                }

                if (isCopy) {
                    String primaryPath = tempEntity.getString("templateimg");
                    String refencePath = tempEntity.getString("referenceimg");
                    FileService imageFileService = FileServiceFactory.getImageFileService();
                    // Both paths must be readable in the file service; for a copy they come from
                    // the source record.
                    InputStream primaryIn = imageFileService.getInputStream(primaryPath);
                    InputStream refenceIn = imageFileService.getInputStream(refencePath);
                    String newPrimaryPath = OcrControlUtils.setUploadFile(view.getEntityId(), primaryIn);
                    String newRefencePath = OcrControlUtils.setUploadFile(view.getEntityId(), refenceIn);
                    tempEntity.set("templateimg", newPrimaryPath);
                    tempEntity.set("referenceimg", newRefencePath);
                }

                cvpResultData = this.addTemplateData(tempEntity);
            }

            // Both the new-record and the update branch end here, so the form is marked clean only
            // after the write.
            model.updateCache();
            model.setDataChanged(false);
        }

        return cvpResultData;
    }

    /**
     * Stamps the modifier and date, refuses status "C" with an error result, and demotes "B" to
     * "D" on this record and its binding record before saving.
     */
    private CvpResultData updateTemplateData(DynamicObject tempEntity) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        tempEntity.set("modifierid", userId);
        tempEntity.set("modifydate", new Date());
        String status = tempEntity.getString("status");
        if ("C".equals(status)) {
            return CvpResultData.resultError(ResManager.loadKDString("保存失败,已存在该编码模板且该模板为禁用状态", "OcrTempPlugin_5", BILL_PLUGIN_NAME));
        } else {
            if ("B".equals(status)) {
                tempEntity.set("status", "D");
                this.setBingdinDataStatus(tempEntity.get("bindingid"), "D");
            }

            SaveServiceHelper.save(new DynamicObject[] {tempEntity});
            return CvpResultData.resultOk(ResManager.loadKDString("模板基础信息，修改成功！", "OcrTempPlugin_6", BILL_PLUGIN_NAME));
        }
    }

    /**
     * Reserves two ids, writes the template under the first, and creates the binding record under
     * the second; each record's bindingid points at the other. Example: ids [p, q] give a template
     * with id p and bindingid q, and a binding record with id q and bindingid p. The binding
     * record gets the OCR_TEMP_MATES_BIDING fields and bindingdata "1".
     */
    private CvpResultData addTemplateData(DynamicObject tempEntity) {
        long[] pkIds = DB.genLongIds("cvp_template", 2);
        long pkId = pkIds[0];
        long pkId2 = pkIds[1];
        // The id is set explicitly so the template record is saved under the first of the two
        // reserved ids.
        tempEntity.set("id", pkId);
        tempEntity.set("modifydate", new Date());
        tempEntity.set("bindingid", pkId2);
        SaveServiceHelper.save(new DynamicObject[] {tempEntity});
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject dataEntity = new DynamicObject(dataEntityType);
        dataEntity.set("id", pkId2);
        dataEntity.set("bindingid", pkId);

        for (String key : OCR_TEMP_MATES_BIDING) {
            dataEntity.set(key, tempEntity.get(key));
        }

        dataEntity.set("bindingdata", "1");
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
        return CvpResultData.resultOk(ResManager.loadKDString("模板基础信息，保存成功", "OcrTempPlugin_7", BILL_PLUGIN_NAME));
    }

    /**
     * Compares the model with the stored record field by field: name in the current locale,
     * number, description, templateimg and referenceimg. The first difference returns true. The
     * record is loaded through getCurrenObjTemplateByKey.
     */
    private boolean volidTemplateInfoChange(IDataModel model) {
        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplateByKey(model);
        Object templateName = model.getValue("name");
        String localeValue = ((OrmLocaleValue)templateName).getLocaleValue();
        String oldName = oldObj.getString("name");
        if (!localeValue.equals(oldName)) {
            return true;
        } else {
            Object templateNumber = model.getValue("number");
            if (!templateNumber.equals(oldObj.getString("number"))) {
                return true;
            } else {
                Object desc = model.getValue("description");
                if (!desc.equals(oldObj.getString("description"))) {
                    return true;
                } else {
                    Object templatePath = model.getValue("templateimg");
                    if (!templatePath.equals(oldObj.getString("templateimg"))) {
                        return true;
                    } else {
                        Object remotPath = model.getValue("referenceimg");
                        return !remotPath.equals(oldObj.getString("referenceimg"));
                    }
                }
            }
        }
    }

    /**
     * Resets the toolbar on every tab switch: save and next are shown and complete is hidden. Each
     * tab then adjusts the buttons and fills its custom control. The anchor and region tabs load
     * their controls from the model through OcrControlUtils. The test tab sends upload settings.
     * The final tab shows complete, hides next and save, and loads both annotation sets. Failures
     * are shown as an error dialog and logged.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String key = event.getTabKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        try {
            view.setVisible(Boolean.TRUE, "btnsave");
            view.setVisible(Boolean.TRUE, "btnnext");
            view.setVisible(Boolean.FALSE, "btncomplete");
            switch(key) {
                case "templateinfo":
                    view.setVisible(Boolean.FALSE, "btnprev");
                    break;
                case "renfencefiled":
                    view.setVisible(Boolean.TRUE, "btnprev");
                    OcrControlUtils.setCustRenfData(view, model);
                    break;
                case "distinguishfiled":
                    view.setVisible(Boolean.TRUE, "btnprev");
                    OcrControlUtils.setCustDistData(view, model);
                    break;
                case "templatetest":
                    this.showCallExample();
                    view.setVisible(Boolean.TRUE, "btnprev");
                    view.setVisible(Boolean.FALSE, "btnsave");
                    break;
                case "templatecomplete":
                    view.setVisible(Boolean.TRUE, "btnprev");
                    view.setVisible(Boolean.TRUE, "btncomplete");
                    view.setVisible(Boolean.FALSE, "btnnext");
                    view.setVisible(Boolean.FALSE, "btnsave");
                    OcrControlUtils.setRenfDistData(view, model);
            }
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString(key + "模板操作自定义控件区异常", "OcrTempPlugin_23", BILL_PLUGIN_NAME));
            log.error("模板操作自定义控件区异常 操作:" + key + "操作异常 " + e.getMessage() + "", e);
        }

    }

    /**
     * Sends the test control its upload settings. These are the attachment upload URL under the
     * current domain, billid 0, a file size limit of 1, the current trace id, and type CUSTOMTMP.
     * The view type operate_test is the same event name that customEvent passes on to doTest.
     */
    private void showCallExample() {
        OCRRecVO ocrRecVO = new OCRRecVO();
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        ocrRecVO.setUrl(attUrl);
        ocrRecVO.setBillid(0L);
        ocrRecVO.setFileSizeMax(1);
        ocrRecVO.setTraceId(RequestContext.get().getTraceId());
        ocrRecVO.setViewType("operate_test");
        ocrRecVO.setType(OcrRecEnum.CUSTOMTMP.getType());
        ocrRecVO.setMarkdownName("customTemplate");
        OcrControlUtils.setCustomcontrolData(this.getView(), "customtexttable", "init", ocrRecVO);
    }

}
