// Stand-in for the platform's complex (reference) dynamic property
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    public DynamicComplexProperty(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
