/*
 * Intercepts operations on the information-extraction history list before they run. Only Donothing
 * operations are handled. For those, the focused row's record is loaded from "cvp_ie_history" with
 * its id, taskId and extractstatus. The "getdetail" key opens the detail form built by IeUtils
 * unless the extraction was cancelled. A missing record, any other key or any exception ends with
 * a tip notification instead.
 */
package kd.ai.cvp.plugin.ie;

import kd.ai.cvp.utils.IeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 信息提取历史记录列表-客户端插件
 **/
public class IeHistoryListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(IeHistoryListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        try {
            // Other operation types continue unchanged after the superclass call.
            if (!(source instanceof Donothing)) {
                return;
            }
            Donothing donothing = (Donothing) source;
            // This assumes a focused row exists and that its key is a Long; otherwise the
            // exception is caught below and shown as a tip.
            long primaryKeyValue = (long) donothing.getListFocusRow().getPrimaryKeyValue();
            DynamicObject historyObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cvp_ie_history",
                    "id,taskId,extractstatus");
            if (historyObj == null) {
                logger.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
                getView().showTipNotification(ResManager.loadKDString("查询失败，记录可能已经被删除。", "IeHistoryListPlugin_01", "ai-cvp-plugin"));
                return;
            }
            switch (donothing.getOperateKey()) {
                case "getdetail":
                    // Cancelled extractions have no detail to show, so the form is not opened for
                    // them.
                    if ("cancel".equals(historyObj.getString("extractstatus"))) {
                        logger.info("已取消的任务，无法查看历史记录。");
                        getView().showTipNotification(ResManager.loadKDString("无法查看已取消的任务。", "IeHistoryListPlugin_02", "ai-cvp-plugin"));
                        return;
                    }
                    FormShowParameter showParameter = IeUtils.getHistoryShowParameter(primaryKeyValue);
                    // 展示历史记录详情
                    getView().showForm(showParameter);
                    break;
                default:
                    getView().showTipNotification("不存在该操作，请确认后重试！");
                    break;
            }
        } catch (Exception e) {
            logger.error("信息提取历史列表功能异常", e);
            // The exception message is shown when present, and the generic text is used when it is
            // null or empty.
            getView().showTipNotification(StringUtils.isEmpty(e.getMessage()) ? "操作异常，请联系管理员处理。" : e.getMessage());
        }
    }
}
