// Stand-in for the platform's data model of a form (a data entity of the form's entity, entries included)
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** A header or entry field, or null. */
    IDataEntityProperty getProperty(String name);

    /** A header field, or an entry field of the entry's current row. */
    Object getValue(String name);

    /** An entry field of that row; a header field ignores the row. */
    Object getValue(String name, int rowIndex);

    /** Fires beforePropertyChanged and propertyChanged, except between beginInit and endInit. */
    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** The focused row of the entry, -1 when none. */
    int getEntryCurrentRowIndex(String entryKey);

    String getEntryCurrentFieldKey(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Removes one row of the entry; a current row past the end moves to the last row. */
    void deleteEntryRow(String entryKey, int rowIndex);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** The display names of the fields changed since the data was created or loaded. */
    String getChangeDesc();
}
