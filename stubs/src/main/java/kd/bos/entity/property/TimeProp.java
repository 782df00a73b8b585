// Stand-in for the platform's time field property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TimeProp extends DynamicSimpleProperty {

    public TimeProp(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
