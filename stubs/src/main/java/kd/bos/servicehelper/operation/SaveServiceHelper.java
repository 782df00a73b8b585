// Stand-in for the platform's save service (inserts or updates through the stand-in ORM)
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return ORM.create().save(objects);
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] objects) {
        return save(objects);
    }
}
