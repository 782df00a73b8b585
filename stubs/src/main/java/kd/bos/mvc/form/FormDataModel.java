// Stand-in for the platform's form data model: a data entity of the form's entity, its change events go to the view's plug-ins
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IBillModel {

    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> currentFields = new HashMap<>();
    private final Set<String> changedFields = new LinkedHashSet<>();
    private boolean initializing;
    private boolean dataChanged;

    FormDataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.type = (MainEntityType) data.getDataEntityType();
        this.data = data;
    }

    /** A header field, or a field of one of the entries, or null. */
    static DynamicProperty property(MainEntityType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        for (IDataEntityProperty entry : type.getProperties()) {
            if (p == null && entry instanceof EntryProp) {
                p = ((EntryProp) entry).getItemType().getProperties().get(name);
            }
        }
        return (DynamicProperty) p;
    }

    private DynamicProperty required(String name) {
        DynamicProperty p = property(type, name);
        if (p == null) {
            throw new IllegalArgumentException("No field " + name + " in " + type.getName());
        }
        return p;
    }

    /** The data entity for a header field, else the entry row. */
    private DynamicObject owner(DynamicProperty p, int row) {
        return p.getParent() == type ? data : data.getDynamicObjectCollection(p.getParent().getName()).get(row);
    }

    private int currentRow(DynamicProperty p) {
        return p.getParent() == type ? 0 : Math.max(0, getEntryCurrentRowIndex(p.getParent().getName()));
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return property(type, name);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, currentRow(required(name)));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return owner(required(name), rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, currentRow(required(name)));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicProperty p = required(name);
        DynamicObject owner = owner(p, rowIndex);
        Object oldValue = owner.get(name);
        if (initializing) {
            owner.set(name, value);
            return;
        }
        if (Objects.equals(plain(oldValue), plain(value))) {
            return;
        }
        ChangeData[] before = {new ChangeData(rowIndex, owner, oldValue, value)};
        view.fire(plugin -> plugin.beforePropertyChanged(new PropertyChangedArgs(p, before)));
        owner.set(name, value);
        dataChanged = true;
        changedFields.add(p.getDisplayName() == null ? name : p.getDisplayName().getLocaleValue());
        ChangeData[] after = {new ChangeData(rowIndex, owner, oldValue, owner.get(name))};
        view.fire(plugin -> plugin.propertyChanged(new PropertyChangedArgs(p, after)));
    }

    /** A value as compared for a change: a referenced object by its key. */
    private static String plain(Object value) {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return v == null ? null : v.toString();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public String getEntryCurrentFieldKey(String entryKey) {
        return currentFields.get(entryKey);
    }

    void setEntryCurrent(String entryKey, int row, String fieldKey) {
        currentRows.put(entryKey, row);
        currentFields.put(entryKey, fieldKey);
    }

    /**
     * Unlike the platform, no add-row event reaches the plug-ins here and no field defaults are
     * filled. Only seq is set, counting from 1, so a collection of 2 rows gives the new row seq 3
     * and index 2.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        if (row.getDataEntityType().getProperties().containsKey("seq")) {
            row.set("seq", rows.size() + 1);
        }
        rows.add(row);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /**
     * This model fires no delete-row event, while the platform's model tells the plug-ins itself.
     * Here only FormView.deleteEntryRow fires afterDeleteRow, and a caller of this method alone
     * gets no event.
     */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
        currentRows.computeIfPresent(entryKey, (key, row) -> Math.min(row, getEntryRowCount(entryKey) - 1));
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changedFields.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return changedFields.stream().collect(Collectors.joining(", "));
    }

    /**
     * This is always false in this stub, since no import runs here; the platform reports true for
     * data that comes from an import.
     */
    @Override
    public boolean isFromImport() {
        return false;
    }
}
