// Stand-in for the platform's multi-select base-data property: its value is a collection of rows whose "fbasedataId" references the base data
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends BasedataProp {

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String alias, LocaleString displayName, String baseEntityId) {
        super(name, "mulbasedata", alias, displayName, baseEntityId);
        itemType = new DynamicObjectType(name);
        itemType.registerProperty(new BasedataProp("fbasedataId", "basedata", null, displayName, baseEntityId));
    }

    /** The type of the selected rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
