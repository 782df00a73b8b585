/*
 * Runs the rule-options dialog: it fills four check boxes from custom parameters supplied by
 * whoever opened it, and locks the applicable-condition box off when conditions are configured as
 * hidden and the rule has none. A click on save sends the four current values back to the opener
 * and closes the dialog.
 */
package kd.bos.coderule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.util.CodeRuleSystemParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CodeRuleOptionPlugin extends AbstractFormPlugin {

    private static final String ISUPDATERECOVER = "isupdaterecover";
    private static final String ISLOG = "islog";
    private static final String ISAPPCONDITION = "isappcondition";
    private static final String ISCHECKCODE = "ischeckcode";
    private static final String CODERULE_ID = "coderuleid";

    @Override
    public void initialize() {
        super.addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each parameter is expected to be a Boolean; the cast fails on any other type.
        Boolean islog = (Boolean) formShowParameter.getCustomParam(ISLOG);
        Boolean isappcondition = (Boolean) formShowParameter.getCustomParam(ISAPPCONDITION);
        Boolean isupdaterecover = (Boolean) formShowParameter.getCustomParam(ISUPDATERECOVER);
        Boolean ischeckcode = (Boolean) formShowParameter.getCustomParam(ISCHECKCODE);
        Boolean isExistAppCondition = (Boolean) formShowParameter.getCustomParam("isexistappcondition");

        this.getModel().setValue(ISLOG, islog);
        this.getModel().setValue(ISAPPCONDITION, isappcondition);
        this.getModel().setValue(ISUPDATERECOVER, isupdaterecover);
        this.getModel().setValue(ISCHECKCODE, ischeckcode);

        // 在配置隐藏了的情况下（默认是隐藏），如果实际没有适用条件，则禁用
        boolean isHideCondition = CodeRuleSystemParam.getCustomParameter("SVC_CODERULE_IS_HIDE_CONDITION", true);
        // "isexistappcondition" must be supplied, because it is unboxed here.
        if( isHideCondition && !isExistAppCondition ){
            this.getModel().setValue(ISAPPCONDITION, false);
            this.getView().setEnable(false, new String[]{ISAPPCONDITION});
        }
    }

    @Override
    public void click(EventObject evt) {
        // The log, condition, update-recover and check-code flags go back to the parent.
        Map<String, Object> result = new HashMap<>(6);
        result.put(ISLOG, this.getModel().getValue(ISLOG));
        result.put(ISAPPCONDITION, this.getModel().getValue(ISAPPCONDITION));
        result.put(ISUPDATERECOVER, this.getModel().getValue(ISUPDATERECOVER));
        result.put(ISCHECKCODE, this.getModel().getValue(ISCHECKCODE));

        // The map goes back to the opener's closed-callback handling before the dialog closes.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

}
