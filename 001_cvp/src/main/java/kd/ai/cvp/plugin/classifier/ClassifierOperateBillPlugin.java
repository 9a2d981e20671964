/*
 * Handles events raised by the front-end custom control on the combined recognizer operation page
 * and sends each reply back to that control. Every event first passes a web status check. The
 * recognizer named by the show parameter "bill_classifier_id" is then loaded from "cvp_cls_info".
 * A ClsCustomVO carrying the operate key, the upload URL, the recognizer id and a file size limit
 * is built. The event name decides whether that VO goes back as initialisation data or is filled
 * with a test run over uploaded files, and any exception becomes an "error" reply.
 */
package kd.ai.cvp.plugin.classifier;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.cvp.core.op.ClassifierOperateTest;
import kd.ai.cvp.entity.classifier.ClsCustomVO;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 组合识别器操作页面
 */
public class ClassifierOperateBillPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log LOGGER = LogFactory.getLog(ClassifierOperateBillPlugin.class);
    /**
     * 自定义控件初始化消息标识事件标记字段
     */
    private static final String custom_init = "init";

    private static final String custom_init_status_y = "init";

    /**
     * Status marking a reply that carries a result rather than initialisation data.
     */
    private static final String custom_init_status_n ="non_init";

    /**
     * Key of the custom control that every reply from this plugin targets.
     */
    private static final String custom_key = "customtda";





    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        try {
            //状态校验
            if (OcrControlUtils.checkWebStatus(this.getView(),eventName, e.getEventArgs())) {
                return;
            }
            // The cast assumes the parameter holds a Long; a missing value throws and is reported
            // by the catch block as an error reply.
            long classifierId = (long) getView().getFormShowParameter().getCustomParam("bill_classifier_id");
            String operateKey = (String) getView().getFormShowParameter().getCustomParam("operate_key");
            DynamicObject cInfo = BusinessDataServiceHelper.loadSingle(classifierId,"cvp_cls_info");
            if (Objects.isNull(cInfo)) {
                String message = ResManager.loadKDString("该组合识别器不存在，请确定该组合识别器是否已被清理",
                        "TdaEntityOperate_1", "ai-cvp-plugin");
                LOGGER.info(String.format("视觉识别服务-组合识别器，%s",message));
                getView().showTipNotification(message);
                // After the tip is shown, "tdaBreakOff" with true is sent so the control is told
                // the recognizer is gone.
                OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, "tdaBreakOff", true);
                return;
            }
            // Test runs get a limit of 5 and every other operate key gets 50; for example
            // "OPERATE_TEST" also gives 5 because the match ignores case.
            int fileSizeMax = "operate_test".equalsIgnoreCase(operateKey) ? 5 : 50;
            String domainContextUrl = UrlService.getDomainContextUrl();
            // The attachment upload endpoint is appended to the domain context URL so the control
            // can upload files itself.
            String attUrl = String.format("%s/attachment/upload.do",domainContextUrl);
            ClsCustomVO customVO = new ClsCustomVO(operateKey,attUrl,classifierId,fileSizeMax);
            switch (eventName) {
                case custom_init:
                    customVO.setStatus(custom_init_status_y);
                    OcrControlUtils.setCustomcontrolData(this.getView(),custom_key,custom_init, customVO);
                    break;
                case "operate_test":
                    // The event arguments are a JSON array, and each element is mapped to one
                    // ClsTargetFile.
                    List<ClsTargetFile> fileInfos = JSONArray.parseArray(e.getEventArgs(), ClsTargetFile.class);
                    ClsTaskDataVO claData = ClassifierOperateTest.instance.operate(fileInfos, classifierId);
                    customVO.setStatus(custom_init_status_n);
                    customVO.setClaData(claData);
                    OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, "operate_test", customVO);
                    break;
                default:
                    // Unknown event names throw here and are turned into an "error" reply by the
                    // catch block below.
                    throw new KDBizException("组合识别-非法指令操作");
            }

        } catch (Exception ex) {
            // The exception text is embedded in the default message, so the control sees the event
            // name and the cause.
            String message = ResManager.loadKDString(eventName + " 组合识别异常:"+ex.getMessage(),
                    "ClassifierOperatePlugin_1", "ai-cvp-plugin");
            LOGGER.error("组合识别-自定义控件区异常 操作:"+eventName + "操作异常 " + ex.getMessage(),ex);
            Map<String, Object> toWeb = new HashMap<>(3);
            toWeb.put("message",message);
            OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, "error", toWeb);
        }
    }
}
