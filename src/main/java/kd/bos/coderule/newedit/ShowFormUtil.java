/*
 * Wraps a plug-in so callers can open a child form through TreeListUtil.showForm on the plug-in's
 * view, and every form opened this way starts in ADDNEW status.
 */
package kd.bos.coderule.newedit;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens a child form from the view of a form or list plug-in.
 */
public class ShowFormUtil {

    private final AbstractFormPlugin plugin;

    public ShowFormUtil(AbstractFormPlugin plugin, IDataModel model) {
        this.plugin = plugin;
    }

    /**
     * params and closeCallBack may be null, and TreeListUtil.showForm then keeps the defaults of
     * the new FormShowParameter.
     */
    public void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        TreeListUtil.showForm(plugin.getView(), formId, params, closeCallBack, showType, OperationStatus.ADDNEW);
    }
}
