// Stand-in for the platform's date and time field property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp(String name, String kind, String alias, LocaleString displayName) {
        super(name, kind, alias, displayName);
    }
}
