/*
 * Appends a segment row to the editor's entryentity grid, pre-set as a visible fixed text with the
 * header separator, or deletes the selected row. It works only through the data model passed in.
 */
package kd.bos.coderule.newedit;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Adds and removes segment rows of the rule editor.
 */
public class PageChangeEntryPlugin {

    private final IDataModel dataModel;

    public PageChangeEntryPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    /** A new segment is a visible fixed text behind the rule's separator. */
    public void addEntry() {
        // The count taken before the row is created is the index of the new row: with 3 rows the
        // new one is row 3.
        int row = dataModel.getEntryRowCount(PageDataPlugin.ENTRYENTITY);
        dataModel.createNewEntryRow(PageDataPlugin.ENTRYENTITY);
        dataModel.beginInit();
        dataModel.setValue(PageDataPlugin.ATTRIBUTETYPE, CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr(), row);
        dataModel.setValue("splitsignentry", dataModel.getValue(PageDataPlugin.SPLITSIGN), row);
        dataModel.setValue("isvisable", true, row);
        dataModel.endInit();
    }

    public void delEntry() {
        int row = dataModel.getEntryCurrentRowIndex(PageDataPlugin.ENTRYENTITY);
        // With no selected row the index is negative and nothing is deleted.
        if (row >= 0) {
            dataModel.deleteEntryRow(PageDataPlugin.ENTRYENTITY, row);
        }
    }
}
