// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    Control getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrMessage(String msg, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void close();
}
