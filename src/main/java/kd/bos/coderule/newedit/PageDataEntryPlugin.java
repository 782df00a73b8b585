package kd.bos.coderule.newedit;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the segment rows of the rule editor ("entryentity") as the segments ("ruleentry") of a
 * stored code rule.
 */
public class PageDataEntryPlugin {

    /** The segment fields the editor's rows and the stored segments share. */
    static final String[] FIELDS = {"attributetype", "fixval", "format", "valueatribute", "attusingmode", "length",
        "initial", "step", "addchar", "addstyle", "cutstyle", "issortitem", "issplitsign", "isvisable"};

    private final IDataModel dataModel;

    public PageDataEntryPlugin(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Replaces the rule's segments by the editor's rows and saves the rule. A fixed text is kept
     * both as its set value and as the format, which the number service reads.
     */
    public void saveCodeRuleEntry(DynamicObject codeRule) {
        DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
        // The collection is rebuilt from the editor rows, so deleted rows do not survive.
        ruleEntry.clear();
        int rowCount = dataModel.getEntryRowCount(PageDataPlugin.ENTRYENTITY);
        for (int row = 0; row < rowCount; row++) {
            DynamicObject segment = new DynamicObject(ruleEntry.getDynamicObjectType());
            // seq counts from 1 in row order. Row 0 becomes seq 1.
            segment.set("seq", row + 1);
            for (String field : FIELDS) {
                segment.set(field, dataModel.getValue(field, row));
            }
            if (CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr().equals(String.valueOf(dataModel.getValue("attributetype", row)))) {
                // This overwrites whatever format the row had.
                segment.set("format", dataModel.getValue("fixval", row));
            }
            Object splitSign = dataModel.getValue("splitsignentry", row);
            // A missing separator is stored as empty text. This is the reverse of
            // PageShowPlugin.toSplitSign, which turns blank into NONE on load.
            segment.set("splitsignentry", splitSign == null ? "" : SplitsignUtil.convertSpecialToEmpty(splitSign.toString()));
            ruleEntry.add(segment);
        }
        // The whole rule is saved, header included, as the caller set it on codeRule.
        SaveServiceHelper.save(new DynamicObject[]{codeRule});
    }
}
