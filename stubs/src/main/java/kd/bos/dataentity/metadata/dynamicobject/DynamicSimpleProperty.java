// Stand-in for the platform's simple (scalar) dynamic property
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
