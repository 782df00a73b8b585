// Stand-in for the platform's flex field property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FlexProp extends DynamicComplexProperty {

    public FlexProp(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
