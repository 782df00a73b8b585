/*
 * Sets up the code rule editor and opens the dialogs of its toolbar. init loads or creates the
 * bos_coderule object, copies its header and segment rows into the data model inside
 * beginInit/endInit, caches the object through PageCacheUtil, and then sets buttons, tips and
 * status from the model. The option and condition dialogs return through CloseCallBack actions
 * that PageChangePlugin handles; showFormByOrg and showFormCondition pass no callback. setMoreHide
 * and init decide visibility by whether the model holds an id.
 */
package kd.bos.coderule.newedit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fills the rule editor from the stored rule (or a new one), sets what is shown, and opens the
 * dialogs of the editor's toolbar.
 */
public class PageShowPlugin {

    private static final String BOS_CODERULE = "bos_coderule";
    /**
     * Header fields copied one to one from the stored rule into the model.
     */
    private static final String[] HEADER_FIELDS = {"name", "number", "bizobjectid", "appmode", "isaddview", "ismatchcoderule",
        "ischecknumber", "ismodifiable", "isunique", "isupdaterecover", "ispreset", "enable", "useinterruption", "updatemaxnumber"};
    /**
     * Flags kept on the rule itself that the editor shows on the serial row.
     */
    private static final String[] SEQ_FIELDS = {"isnonbreak", "isfillwithzero", "isautoincrlength"};

    private final AbstractFormPlugin formPlugin;
    private final IDataModel dataModel;

    public PageShowPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
    }

    /**
     * Loads the rule of custom param "id" (in copy mode into an unsaved rule) or starts a new one,
     * pre-filled with the business object of "objNumber" or of the form design "objId". The rule
     * object is kept in the page cache for the save.
     */
    public void init() {
        IFormView view = formPlugin.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        String id = (String) parameter.getCustomParam("id");
        // Copy mode is signalled by any value under "isCopy" in the page cache, which must be
        // there before init runs.
        boolean isCopy = formPlugin.getPageCache().get("isCopy") != null;
        // A blank id skips the load and leads to a new rule.
        DynamicObject codeRule = StringUtils.isBlank(id) ? null : BusinessDataServiceHelper.loadSingle(id, BOS_CODERULE);
        dataModel.beginInit();
        if (codeRule == null) {
            codeRule = BusinessDataServiceHelper.newDynamicObject(BOS_CODERULE);
            // A new rule starts with the "none" separator and the business object from the show
            // parameters, which may be null.
            dataModel.setValue(PageDataPlugin.SPLITSIGN, SplitsignUtil.NONE);
            dataModel.setValue(PageDataPlugin.BIZOBJECTID, getBizObject(parameter));
        } else {
            fillData(codeRule, isCopy);
        }
        dataModel.endInit();
        // The cached object is the loaded or new rule, not the model's values; the editor's save
        // fills it from the model later.
        PageCacheUtil.putDynamicObjectToPageCache(formPlugin, codeRule);

        // The model id is checked, not the parameter: in copy mode fillData leaves the id blank,
        // so these buttons stay hidden as for a new rule.
        if (StringUtils.isBlank((String) dataModel.getValue("id"))) {
            view.setVisible(false, "btn_disable", "btn_enable", "btn_org", "btn_add", "btn_copy");
        }
        setMoreHide();
        // Boolean.TRUE.equals treats a null value as false.
        boolean enable = Boolean.TRUE.equals(dataModel.getValue(PageDataPlugin.ENABLE));
        boolean preset = Boolean.TRUE.equals(dataModel.getValue("ispreset"));
        // An enabled or preset rule opens read-only, with a tip panel for each reason that
        // applies.
        if (enable || preset) {
            view.setStatus(OperationStatus.VIEW);
            view.setVisible(true, "flexpaneltips");
            view.setVisible(preset, "flexpresettips");
            view.setVisible(enable, "flexenabletips");
        } else {
            view.setVisible(false, "flexpaneltips");
        }
        // Values set while opening do not count as edits by the user.
        dataModel.setDataChanged(false);
    }

    private Object getBizObject(FormShowParameter parameter) {
        Object objNumber = parameter.getCustomParam("objNumber");
        Object objId = parameter.getCustomParam("objId");
        // With neither parameter given, no business object is preset.
        if (objNumber == null && objId == null) {
            return null;
        }
        // When only objId is given, the number comes from the object TreeListUtil returns for that
        // id.
        if (objNumber == null) {
            objNumber = TreeListUtil.getBizObjectById(String.valueOf(objId)).get("number");
        }
        // The business object is loaded by number with only id, number and name.
        return BusinessDataServiceHelper.loadSingle("bos_objecttype", "id,number,name", new QFilter("number", "=", objNumber).toArray());
    }

    private void fillData(DynamicObject codeRule, boolean isCopy) {
        // In copy mode the id stays blank, so the editor treats the copy as an unsaved rule.
        if (!isCopy) {
            dataModel.setValue("id", codeRule.getPkValue());
        }
        for (String field : HEADER_FIELDS) {
            dataModel.setValue(field, codeRule.get(field));
        }
        dataModel.setValue(PageDataPlugin.SPLITSIGN, toSplitSign(codeRule.getString(PageDataPlugin.SPLITSIGN)));
        if (isCopy) {
            // A copy starts neither enabled nor preset, so the view does not switch to read-only.
            dataModel.setValue(PageDataPlugin.ENABLE, false);
            dataModel.setValue("ispreset", false);
        }
        AttributetypeUtil attributetypeUtil = new AttributetypeUtil(formPlugin, dataModel);
        // A stored rule must carry its business object, as its number is read here without a null
        // check.
        String bizObjectNumber = codeRule.getDynamicObject(PageDataPlugin.BIZOBJECTID).getString("number");
        DynamicObjectCollection segments = codeRule.getDynamicObjectCollection("ruleentry");
        // All rows are created in one batch, one per stored segment, so row i matches segment i.
        dataModel.batchCreateNewEntryRow(PageDataPlugin.ENTRYENTITY, segments.size());
        for (int row = 0; row < segments.size(); row++) {
            DynamicObject segment = segments.get(row);
            for (String field : PageDataEntryPlugin.FIELDS) {
                dataModel.setValue(field, segment.get(field), row);
            }
            String type = segment.getString("attributetype");
            // Rules stored elsewhere keep a fixed text only as its format.
            if (CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr().equals(type) && StringUtils.isBlank(segment.getString("fixval"))) {
                dataModel.setValue("fixval", segment.get("format"), row);
            }
            String attrId = segment.getString("valueatribute");
            // The shown name is looked up only when a source field is set; the type must then be a
            // numeric string, as it is parsed as an int.
            if (StringUtils.isNotBlank(attrId)) {
                dataModel.setValue("valueatributeshow", attributetypeUtil.getAttrNameById(Integer.parseInt(type), bizObjectNumber, attrId), row);
            }
            dataModel.setValue("splitsignentry", toSplitSign(segment.getString("splitsignentry")), row);
            // The rule-level serial flags are copied onto each serial row, so two serial rows
            // would show the same values.
            if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(type)) {
                for (String field : SEQ_FIELDS) {
                    dataModel.setValue(field, codeRule.getBoolean(field), row);
                }
            }
        }
    }

    private static String toSplitSign(String splitSign) {
        // A blank stored separator is shown as NONE, so the editor never holds an empty separator.
        return StringUtils.isBlank(splitSign) ? SplitsignUtil.NONE : splitSign;
    }

    /** The items that need a stored rule (its conditions, maximum serials and break numbers) stay hidden until it is saved. */
    public void setMoreHide() {
        boolean isNew = StringUtils.isBlank((String) dataModel.getValue("id"));
        // For a new rule these items need a stored id, so they are hidden; the names are used as
        // they stand.
        formPlugin.getView().setVisible(!isNew, "btn_condition", "btn_new_condiiton", "maxserial", "intermitno");
    }

    public void showFormByOrg(String codeRuleId) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("codeRuleId", codeRuleId);
        new ShowFormUtil(formPlugin, dataModel).showForm("bos_coderule_org", params, null, ShowType.Modal);
    }

    public void showFormCondition(String codeRuleId, DynamicObject bizobject, String langName) {
        Map<String, Object> params = new HashMap<>(3);
        // The business object's name in the given language is passed as the display name.
        params.put("dtname", ((ILocaleString) bizobject.get("name")).get(langName));
        params.put("dtval", bizobject.getString("number"));
        params.put("coderuleid", codeRuleId);
        new ShowFormUtil(formPlugin, dataModel).showForm("bos_coderulepropertydy", params, null, ShowType.Modal);
    }

    public void showFormMaxserial(String codeRuleId) {
        showList("bos_coderule_maxserial", "maxserial", codeRuleId);
    }

    public void showFormIntermitno(String codeRuleId) {
        showList("bos_coderule_intermitno", "intermitno", codeRuleId);
    }

    private void showList(String entity, String action, String codeRuleId) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("coderuleid", codeRuleId);
        // The page key joins page id, action and rule id, e.g. page "p1", "maxserial" and rule
        // "42" give "p1maxserial42", so the two lists of one rule get different keys.
        CodeRuleUtils.openBillFormListSingle(formPlugin, entity, Collections.singletonList(new QFilter("coderuleid", "=", codeRuleId)),
                formPlugin.getView().getPageId() + action + codeRuleId, params);
    }

    /** The options come back to PageChangePlugin.changeByShowForm under the action "option". */
    public void showFormOptional(String codeRuleId) {
        DynamicObject codeRule = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
        DynamicObject stored = StringUtils.isBlank(codeRuleId) ? null : BusinessDataServiceHelper.loadSingle(codeRuleId, BOS_CODERULE);
        Map<String, Object> params = new HashMap<>(5);
        // Options are read from the cached rule, except the update-recover flag, which comes from
        // the editor field that changeByShowForm keeps in step.
        params.put("islog", codeRule.getBoolean("islog"));
        params.put("isappcondition", codeRule.getBoolean("isappcondition"));
        params.put("isupdaterecover", Boolean.TRUE.equals(dataModel.getValue("isupdaterecover")));
        params.put("ischeckcode", codeRule.getBoolean("ischeckcode"));
        // True only for a stored rule that has condition entries; a new rule always gives false.
        params.put("isexistappcondition", stored != null && !stored.getDynamicObjectCollection("conditionentry").isEmpty());
        new ShowFormUtil(formPlugin, dataModel).showForm("bos_coderule_option", params, new CloseCallBack(formPlugin, "option"), ShowType.Modal);
    }

    /** The filter condition comes back to PageChangePlugin.changeByShowForm under the action "newCondition". */
    public void showFormNewCondition(String codeRuleId, DynamicObject bizobject) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("entitynumber", bizobject.getString("number"));
        // The dialog opens with the cached condition, which may be newer than the stored one.
        params.put("filtercondition", PageCacheUtil.getDynamicObjectFromPageCache(formPlugin).getString("filtercondition"));
        new ShowFormUtil(formPlugin, dataModel).showForm("bos_coderule_condition", params, new CloseCallBack(formPlugin, "newCondition"), ShowType.Modal);
    }
}
