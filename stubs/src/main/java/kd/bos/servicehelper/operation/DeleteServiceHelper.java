// Stand-in for the platform's delete service (deletes through the stand-in ORM)
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.create().delete((DynamicObjectType) type, pks);
    }

    public static int delete(String entity, QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.delete(EntityMetadataCache.getDataEntityType(entity), orm.pks(entity, filters).toArray());
    }
}
