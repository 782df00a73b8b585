// Stand-in for the platform's dynamic object serialization (JSON with referenced objects and entries nested)
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, MainEntityType type) {
        List<Object> list = new ArrayList<>();
        for (Object object : objects) {
            list.add(toMap((DynamicObject) object));
        }
        return SerializationUtils.toJsonString(list);
    }

    public static Object[] deserialize(String text, MainEntityType type) {
        List<?> list = SerializationUtils.fromJsonString(text, List.class);
        Object[] objects = new Object[list.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = fromMap(type, (Map<?, ?>) list.get(i));
        }
        return objects;
    }

    private static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
            Object v = object.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toMap(row)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v);
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    private static DynamicObject fromMap(DynamicObjectType type, Map<?, ?> map) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = map.get(p.getName());
            if (p instanceof EntryProp) {
                for (Object row : (List<?>) v) {
                    object.getDynamicObjectCollection(p.getName()).add(fromMap(((EntryProp) p).getItemType(), (Map<?, ?>) row));
                }
                continue;
            }
            if (v instanceof Map && p instanceof BasedataProp) {
                v = fromMap(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()), (Map<?, ?>) v);
            } else if (v instanceof Map) {
                LocaleString text = new LocaleString();
                ((Map<?, ?>) v).forEach((k, s) -> text.put((String) k, (String) s));
                v = text;
            } else if (v instanceof Number && p instanceof DateTimeProp) {
                v = new Date(((Number) v).longValue());
            }
            object.set(p.getName(), v);
        }
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }
}
