// Stand-in for the platform's form view: an opened form with its model, page cache, controls and messages
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    FormShowParameter getFormShowParameter();

    /** The control of that key, or null. */
    <T extends Control> T getControl(String key);

    /** The form that opened this one, or null. */
    IFormView getParentView();

    /** The opened view of that page id, or null. */
    IFormView getView(String pageId);

    <T> T getService(Class<T> serviceClass);

    void activate();

    /** Sends the pending actions of the given view to the client. */
    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    /** Changes metadata items of a control in this view; a null value restores the form's design. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showFieldTip(FieldTip fieldTip);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showErrMessage(String message, String title);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showLoading(LocaleString text);

    void hideLoading();
}
