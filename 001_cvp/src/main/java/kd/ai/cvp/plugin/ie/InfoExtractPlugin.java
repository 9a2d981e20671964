/*
 * Backs the information-extraction business page. Custom control events go straight to
 * IeUtils.customOperate. When new data is created, the licence and dosage are checked and pending
 * extraction results are pulled synchronously. When an F7 list with action id "showF7ActionId"
 * closes, the chosen record's name is written into a cached TieShowF7ResultVO and sent to the
 * "customtda" control. Before the page closes, the "contractAtt" big object is removed from the
 * parent page's cache and the test task cached for this page is cancelled asynchronously.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 信息提取插件，主要应对业务界面
 *
 */
public class InfoExtractPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log logger = LogFactory.getLog(InfoExtractPlugin.class);

    /**
     * 父页面 pageId 的自定义参数名
     */
    private static final String PAGE_ID = "pageId";

    /**
     * 统一处理自定义控件事件
     * @param e 事件参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        IeUtils.customOperate(view, e.getEventName(), e.getEventArgs());
    }

    /**
     * 每次新打开页面都会调用对应插件的方法
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        try {
            //licence 校验
            LicenseUtils.checkLicenseAndDosage(view);
            // 同步拉取结果
            TiePullResultService.syncPullTieResult(RequestContext.get());
        } catch (KDBizException be) {
            // Only KDBizException is caught here, so other exceptions from either call propagate.
            logger.error("许可检查失败", be);
            view.showErrorNotification(String.format("请求失败，%s", be.getMessage()));
        }
    }

    /**
     * F7 列表关闭回调，将选中基础资料的名称回传给自定义控件
     * @param closedCallBackEvent 关闭回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView();
        String callBackId = closedCallBackEvent.getActionId();
        if (callBackId.equals("showF7ActionId")) {
            if (closedCallBackEvent.getReturnData() != null) {
                Object returnData = closedCallBackEvent.getReturnData();
                Object primaryKeyValue = null;
                if (returnData instanceof ListSelectedRowCollection) {
                    // Only the first selected row is used, and any further selections are ignored.
                    primaryKeyValue = ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue();
                    logger.info("返回的币种选中项主键为：{}", primaryKeyValue);
                }
                if (null != primaryKeyValue) {
                    // Cache keys are prefixed with this page's id; for page "p1" the form id is
                    // read from "p1_billFormId".
                    String billFormId = view.getPageCache().get(view.getPageId().concat("_").concat("billFormId"));
                    logger.info("需要展示的基础资料标记：{}", billFormId);
                    try {
                        DynamicObject baseObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, billFormId,
                                "id,number,name");
                        if (baseObj != null) {
                            String showF7Result = view.getPageCache().get(view.getPageId().concat("_").concat("returnEntity"));
                            // Without a cached result VO there is nothing to fill, so control
                            // falls through to the empty reply.
                            if (!StringUtils.isEmpty(showF7Result)) {
                                TieShowF7ResultVO tieShowF7ResultVO = JSON.parseObject(showF7Result, TieShowF7ResultVO.class);
                                tieShowF7ResultVO.setValue(baseObj.getString("name"));
                                OcrControlUtils.setCustomcontrolData(view, "customtda",
                                        "showF7", JSON.toJSONString(tieShowF7ResultVO));
                                // Returning here skips the empty reply sent below.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A load failure is only logged, and the empty reply below still goes out.
                        logger.error("未获取到币种值。。。基础资料异常", e);
                    }
                }
            }
            // This is reached when return data, key, record or cached VO is missing, so this
            // action always gets a "showF7" reply, empty when no name was found.
            logger.info("未获取到币种值。。。");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "showF7", "");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String bigObjKey = "contractAtt";
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        IFormView parentView = null;
        if (parentPageId != null) {
            // The parent view is fetched without its plugins, only to reach its page cache.
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            if (!StringUtils.isEmpty(contractAttStr)) {
                logger.info("清理bigObj...");
                // The attachment data lives in the parent's cache, so it is removed there rather
                // than in this page's cache.
                pageCache.removeBigObject(bigObjKey);
            }
        }
        IPageCache pageCache = getView().getPageCache();
        String pageId = pageCache.getPageId();
        // The key is "tieTestTaskId_" plus this page id; the value is passed on as is, even when
        // no test task was cached.
        String testTaskId = pageCache.get("tieTestTaskId_".concat(pageId));
        // Cancellation runs asynchronously, so closing the page does not wait for it.
        TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(), testTaskId, VisualTypeEnum.INFO_EXTRACT);
    }
}
