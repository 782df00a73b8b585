// Stand-in for the platform's administrative division field property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AdminDivisionProp extends DynamicSimpleProperty {

    public AdminDivisionProp(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
