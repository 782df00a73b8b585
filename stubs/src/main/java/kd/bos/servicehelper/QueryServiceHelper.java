// Stand-in for the platform's query service (flat rows of selected fields through the stand-in ORM)
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return ORM.create().query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entity, selectFields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.create().pks(entity, filters).isEmpty();
    }
}
