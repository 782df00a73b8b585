// Stand-in for the platform's business data service (loads whole objects through the stand-in ORM)
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The stand-in loads every field, whatever the select list. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.load(EntityMetadataCache.getDataEntityType(entity), orm.pks(entity, filters).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objects = ORM.create().load(EntityMetadataCache.getDataEntityType(entity), new Object[] {pk});
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        // Ignores selectFields and loads every field, unlike the platform, which loads only the
        // listed fields.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = load(entity, selectFields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        // No cache is kept in this stub, so each call reads through the ORM, unlike the platform,
        // which serves these from its cache.
        return loadSingle(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byPk(load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(ORM.create().load(EntityMetadataCache.getDataEntityType(entity), pks));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
