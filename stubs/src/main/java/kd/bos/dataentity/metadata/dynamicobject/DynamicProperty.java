// Stand-in for the platform's dynamic property (name, kind, column, owner)
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String alias;
    private final LocaleString displayName;
    private IDataEntityType parent;
    private int ordinal;

    /**
     * @param kind  the field kind of the metadata (text, localetext, boolean, int, long, decimal, datetime, date,
     *              basedata, mainorg, user, combo, entry)
     * @param alias the column, or null
     */
    public DynamicProperty(String name, String kind, String alias, LocaleString displayName) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }

    public String getAlias() {
        return alias;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void attach(IDataEntityType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }
}
