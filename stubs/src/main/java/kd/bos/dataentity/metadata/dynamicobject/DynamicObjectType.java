// Stand-in for the platform's dynamic object type (properties plus the table mapping)
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String alias;
    private String localeTable;
    private String parentColumn;
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public void registerProperty(DynamicProperty property) {
        property.attach(this, properties.size());
        properties.add(property);
    }

    /** Maps the type to its table, its multi-language table (or null) and, for an entry, the owner's key column. */
    public void setDbInfo(String alias, String localeTable, String parentColumn, DynamicProperty primaryKey) {
        this.alias = alias;
        this.localeTable = localeTable;
        this.parentColumn = parentColumn;
        this.primaryKey = primaryKey;
    }

    public String getAlias() {
        return alias;
    }

    public String getLocaleTable() {
        return localeTable;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }
}
