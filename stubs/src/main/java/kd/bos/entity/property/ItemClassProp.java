// Stand-in for the platform's item class field property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class ItemClassProp extends DynamicComplexProperty {

    public ItemClassProp(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
