/*
 * Turns dialog results and field edits of the code rule editor into model changes.
 * changeByShowForm dispatches on the dialog's action id: options go into the cached rule object, a
 * picked field or date format into the current segment row, and a filter condition into the cached
 * and the stored rule. changeByProperty either checks a new segment type and resets that row's
 * settings, or copies a new header separator onto every row. Between these calls the page cache
 * holds the rule object that PageShowPlugin put there.
 */
package kd.bos.coderule.newedit;

import java.util.Map;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reacts to changed fields of the rule editor and to the values its dialogs return.
 */
public class PageChangePlugin {

    /**
     * The fields a type change resets, grouped by the value they get: null, 0 and false.
     */
    private static final String[] TEXT_FIELDS = {"fixval", "format", "valueatribute", "valueatributeshow", "addchar"};
    private static final String[] NUMBER_FIELDS = {"attusingmode", "length", "initial", "step"};
    private static final String[] FLAG_FIELDS = {"issortitem", "isnonbreak", "isautoincrlength"};

    private final AbstractFormPlugin formPlugin;
    private final IDataModel dataModel;

    public PageChangePlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
    }

    /** The segment types on offer depend on the rule's options (the check digit). */
    public void rebuildItem(DynamicObject codeRule) {
        new AttributetypeUtil(formPlugin, dataModel).rebuild(codeRule);
    }

    public void changeByShowForm(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A dialog closed without a result changes nothing.
        if (returnData == null) {
            return;
        }
        // The row is read once for every action; it is negative when no segment row is selected.
        int row = dataModel.getEntryCurrentRowIndex(PageDataPlugin.ENTRYENTITY);
        switch (e.getActionId()) {
            case "option":
                // Each returned key is set as a field of the cached rule, so the option keys must
                // be bos_coderule field names.
                DynamicObject codeRule = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
                ((Map<?, ?>) returnData).forEach((key, value) -> codeRule.set((String) key, value));
                // The save reads the update-recover flag from the editor's own field.
                dataModel.setValue("isupdaterecover", codeRule.getBoolean("isupdaterecover"));
                // The cache holds text, and each read deserializes a new object, so the changed
                // rule must be stored again or the options are lost.
                PageCacheUtil.putDynamicObjectToPageCache(formPlugin, codeRule);
                rebuildItem(codeRule);
                // The options exist only in the cache until the editor saves, so the form is
                // marked changed.
                dataModel.setDataChanged(true);
                break;
            case "selectValueatribute":
                ((Map<?, ?>) returnData).forEach((key, value) -> dataModel.setValue((String) key, value, row));
                break;
            case "selectDateFormat":
                dataModel.setValue(PageDataPlugin.FORMAT, returnData, row);
                break;
            case "newCondition":
                saveNewCondition((Map<?, ?>) returnData);
                break;
            default:
                break;
        }
    }

    /** The filter condition is kept with the edited rule and, once the rule is stored, with the stored one. */
    private void saveNewCondition(Map<?, ?> condition) {
        DynamicObject codeRule = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
        String id = (String) dataModel.getValue("id");
        // A blank id means the rule was never stored: only the cached object gets the condition,
        // and nothing is saved.
        DynamicObject stored = StringUtils.isBlank(id) ? null : BusinessDataServiceHelper.loadSingle(id, "bos_coderule");
        for (DynamicObject rule : stored == null ? new DynamicObject[]{codeRule} : new DynamicObject[]{codeRule, stored}) {
            rule.set("filtercondition", condition.get("filtercondition"));
            rule.set("conditiondesc", condition.get("conditiondesc"));
        }
        PageCacheUtil.putDynamicObjectToPageCache(formPlugin, codeRule);
        if (stored != null) {
            // The stored rule is saved at once, while the cached copy waits for the editor's own
            // save.
            SaveServiceHelper.save(new DynamicObject[]{stored});
        }
    }

    /**
     * A segment type that breaks the segment rules is put back; an accepted one clears the
     * settings of the old type. The rule's separator becomes the separator of every segment.
     */
    public void changeByProperty(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData change = e.getChangeSet()[0];
        if (PageDataPlugin.ATTRIBUTETYPE.equals(name)) {
            int row = change.getRowIndex();
            int rowCount = dataModel.getEntryRowCount(PageDataPlugin.ENTRYENTITY);
            CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums((String) change.getNewValue());
            dataModel.beginInit();
            // A rejected type is set back to its old value within the same init bracket, so the
            // row keeps its former settings.
            if (!new AttributetypeUtil(formPlugin, dataModel).validateAttributetypes(e, name, row, rowCount, type)) {
                dataModel.setValue(name, change.getOldValue(), row);
            } else {
                for (String field : TEXT_FIELDS) {
                    dataModel.setValue(field, null, row);
                }
                for (String field : NUMBER_FIELDS) {
                    dataModel.setValue(field, 0, row);
                }
                for (String field : FLAG_FIELDS) {
                    dataModel.setValue(field, false, row);
                }
                // After the reset, every accepted type starts with zero fill switched on.
                dataModel.setValue("isfillwithzero", true, row);
                // A serial counts from 1 by 1 and is filled in front.
                if (type == CodeRuleEntryTypeEnum.TYPE_SEQ) {
                    dataModel.setValue("initial", 1, row);
                    dataModel.setValue("step", 1, row);
                    dataModel.setValue("addstyle", true, row);
                }
            }
            dataModel.endInit();
        } else if (PageDataPlugin.SPLITSIGN.equals(name)) {
            int rowCount = dataModel.getEntryRowCount(PageDataPlugin.ENTRYENTITY);
            // Example: with 3 rows and a new separator "-", rows 0, 1 and 2 all get "-".
            for (int row = 0; row < rowCount; row++) {
                dataModel.setValue("splitsignentry", change.getNewValue(), row);
            }
        }
    }
}
