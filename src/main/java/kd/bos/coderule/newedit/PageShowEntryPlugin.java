package kd.bos.coderule.newedit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The pickers of the current segment row: its date format and the field of the business object
 * it takes its value from.
 */
public class PageShowEntryPlugin {

    private final AbstractFormPlugin formPlugin;
    private final IDataModel dataModel;

    public PageShowEntryPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
    }

    /** Only date segments have a format to pick. */
    public void showFormByFormat() {
        CodeRuleEntryTypeEnum type = getCurrentType();
        // System time segments have a format but no source field, so only this picker accepts
        // them.
        if (type == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD || type == CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD) {
            new ShowFormUtil(formPlugin, dataModel).showForm("bos_coderule_dateformat", null,
                    new CloseCallBack(formPlugin, "selectDateFormat"), ShowType.Modal);
        }
    }

    /** Only segments that take a field value (a date field or another field) have a source to pick. */
    public void showFormByValueatribute() {
        CodeRuleEntryTypeEnum type = getCurrentType();
        if (type != CodeRuleEntryTypeEnum.TYPE_DATE_FIELD && type != CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD
                && type != CodeRuleEntryTypeEnum.TYPE_LIST_FIELD) {
            return;
        }
        DynamicObject bizobject = (DynamicObject) dataModel.getValue(PageDataPlugin.BIZOBJECTID);
        // A field can only be picked from a chosen business object.
        if (bizobject == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请选择业务对象", "CodeRuleEditPlugin_0", "bos-coderule"));
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("dynamicObjectType", bizobject.getString("number"));
        // The type goes to the dialog as an int. Its type text must be numeric or this throws.
        params.put(PageDataPlugin.ATTRIBUTETYPE, Integer.parseInt(type.getTypeStr()));
        new ShowFormUtil(formPlugin, dataModel).showForm("bos_coderule_attr", params,
                new CloseCallBack(formPlugin, "selectValueatribute"), ShowType.Modal);
    }

    /** The zero fill and the length increase are settings of the serial segment only. */
    public void checkFillWithZero() {
        FieldEdit fillWithZero = formPlugin.getControl("isfillwithzero");
        FieldEdit autoIncrLength = formPlugin.getControl("isautoincrlength");
        int rowCount = dataModel.getEntryRowCount(PageDataPlugin.ENTRYENTITY);
        // Every row is checked, so this must run again after any row's type changes.
        for (int row = 0; row < rowCount; row++) {
            boolean isSeq = CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(String.valueOf(dataModel.getValue(PageDataPlugin.ATTRIBUTETYPE, row)));
            fillWithZero.setEnable("", !isSeq, row);
            autoIncrLength.setEnable("", !isSeq, row);
        }
    }

    private CodeRuleEntryTypeEnum getCurrentType() {
        int row = dataModel.getEntryCurrentRowIndex(PageDataPlugin.ENTRYENTITY);
        // With no current row the type is null, and both pickers do nothing.
        return row < 0 ? null : CodeRuleEntryTypeEnum.getEnums(String.valueOf(dataModel.getValue(PageDataPlugin.ATTRIBUTETYPE, row)));
    }
}
