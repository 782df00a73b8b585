// Stand-in for the platform's form view: an opened form with its model, page cache and controls
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The control of that key, or null. */
    Control getControl(String key);

    /** The opened view of that page id, or null. */
    IFormView getView(String pageId);

    void activate();

    /** Sends the pending actions of the given view to the client. */
    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    /** Changes metadata items of a control in this view; a null value restores the form's design. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showFieldTip(FieldTip fieldTip);

    void showTipNotification(String message);

    void showErrorNotification(String message);
}
