// Stand-in for the platform's entry (row collection) property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, LocaleString displayName, DynamicObjectType itemType) {
        super(name, "entry", null, displayName);
        this.itemType = itemType;
    }

    /** The type of the entry rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
