/*
 * Backs the document difference-comparison page. When the page is created, it checks licence and
 * usage, sends an init payload to the custom control and starts task-status refreshing. Custom
 * events from the page are handed to TdaUtils. On close, it removes the parent page's cached
 * contractAtt object and asks for the running comparison test task to be cancelled. It depends on
 * custom parameters passed by the opener: parent page id, bill id, operation type, plan id and
 * optional base and compare files. It also reads the task id stored in this page's cache under
 * tdaTestTaskId_ plus the page id.
 */
package kd.ai.cvp.plugin.tda;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 文件差异比对页面
 */
public class TdaInfoPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
    private static Log logger = LogFactory.getLog(TdaInfoPlugin.class);

    /**
     * Custom parameter key under which the opener passes the parent page id; it is used on close
     * to reach the parent's page cache.
     */
    private static final String PAGE_ID = "pageId";

    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        // The event name and arguments are forwarded unchanged, and TdaUtils decides what each
        // event means for this view.
        TdaUtils.tdaCustomOpreat(view, e.getEventName(), e.getEventArgs());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清理父页面的contractAtt缓存
        String bigObjKey = "contractAtt";
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        IFormView parentView = null;
        // Without a pageId parameter, the parent cleanup is skipped and only the task cancellation
        // below runs.
        if (parentPageId != null) {
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            // The object is removed only when something is cached, so a parent whose contractAtt
            // was already cleared is left untouched.
            if (!StringUtils.isEmpty(contractAttStr)) {
                logger.info("清理bigObj...");
                pageCache.removeBigObject(bigObjKey);
            }
        }

        // 关闭页面时中断差异测试任务
        IPageCache pageCache = this.getView().getPageCache();
        String pageId = pageCache.getPageId();
        // The task id key is scoped by this page's id, so several comparison pages open at once
        // each cancel only their own task.
        String testTaskId = pageCache.get("tdaTestTaskId_".concat(pageId));
        // Cancellation is requested asynchronously with the current request context passed along,
        // so closing does not wait for it.
        TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(), testTaskId, VisualTypeEnum.DIFF_COMPARISON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The steps run in order, so a failed licence check throws before the control is
        // initialised or refreshing starts. Any exception is logged and shown as an error
        // notification instead of breaking page creation.
        try {
            // 检查许可及用量
            LicenseUtils.checkLicenseAndDosage(view);
            //初始化customcontrol
            this.initCustomData(view);
            // 任务状态刷新
            TdaFlushDataExcutors.excuteTask(RequestContext.get());
        } catch (KDBizException ex) {
            logger.error("请求检查许可失败", ex);
            view.showErrorNotification(String.format("请求失败，%s", ex.getMessage()));
        } catch (Exception e1) {
            logger.error("许可检查失败", e1);
            view.showErrorNotification(String.format("请求失败，%s", e1.getMessage()));
        }

    }

    private void initCustomData(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object billid = formShowParameter.getCustomParam("billid");

        Object tdaOperateType = formShowParameter.getCustomParam("tda_operate_type");
        long planId = (Long)formShowParameter.getCustomParam("tda_plan_id");
        Object baseFileObj = formShowParameter.getCustomParam("baseFile");
        Object compareFileObj = formShowParameter.getCustomParam("compareFile");
        // With no operation type, or with tda_show_task, no init payload is sent to the control.
        if (tdaOperateType == null || tdaOperateType.toString().equals("tda_show_task")) {
            return;
        }

        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        InitCustomVO initCustomVO = new InitCustomVO(String.valueOf(tdaOperateType), attUrl, String.valueOf(billid));
        // Files are attached only when both are non-empty, so one side alone leaves both unset.
        // Each is a JSON object string parsed into a Map.
        if(!ObjectUtils.isEmpty(baseFileObj) && !ObjectUtils.isEmpty(compareFileObj)){
            Map baseMap = JSON.parseObject(baseFileObj.toString(), Map.class);
            initCustomVO.setBaseFile(baseMap);
            Map compareMap = JSON.parseObject(compareFileObj.toString(), Map.class);
            initCustomVO.setCompareFile(compareMap);
        }
        initCustomVO.setPlanId(planId);
        // The payload goes to the control keyed customtda with the action init.
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initCustomVO);
    }

}
