// Stand-in for the platform's dynamic object (values by property, dotted paths, references, entries)
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private static final Map<String, Object> DEFAULTS = Map.of("boolean", false, "int", 0, "long", 0L, "decimal", BigDecimal.ZERO, "text", "");

    private final DynamicObjectType type;
    private final Object[] values;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                values[p.getOrdinal()] = new DynamicObjectCollection(((EntryProp) p).getItemType());
            } else if (p != type.getPrimaryKey() && DEFAULTS.containsKey(p.getKind())) {
                values[p.getOrdinal()] = DEFAULTS.get(p.getKind());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values[pk.getOrdinal()];
    }

    /** A property's value; "a.b" reads b of the object referenced by a (or of the first row of entry a). */
    public Object get(String name) {
        DynamicProperty p = (DynamicProperty) type.getProperties().get(name);
        if (p != null) {
            return values[p.getOrdinal()];
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Sets a value, converted to the property's kind; a key set on a reference is loaded as the referenced object. */
    public void set(String name, Object value) {
        DynamicProperty p = (DynamicProperty) type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        values[p.getOrdinal()] = convert(p, value, values[p.getOrdinal()]);
        state.markChanged(p.getOrdinal());
    }

    private static Object convert(DynamicProperty p, Object v, Object old) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "localetext":
                if (v instanceof ILocaleString) {
                    return v;
                }
                LocaleString text = old instanceof LocaleString ? (LocaleString) ((LocaleString) old).clone() : new LocaleString();
                text.setLocaleValue(v.toString());
                return text;
            case "boolean":
                return toBoolean(v);
            case "int":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "combo":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            case "text":
                return v.toString();
            case "basedata":
            case "mainorg":
            case "user":
                return v instanceof DynamicObject ? v : reference((BasedataProp) p, v);
            case "mulbasedata":
                return v instanceof DynamicObjectCollection ? v : selection((MulBasedataProp) p, (Object[]) v);
            default:
                return v;
        }
    }

    /** The rows of a multi-select base-data value, one per given key. */
    private static DynamicObjectCollection selection(MulBasedataProp p, Object[] pks) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
        for (Object pk : pks) {
            DynamicObject row = new DynamicObject(p.getItemType());
            row.set("fbasedataId", pk);
            rows.add(row);
        }
        return rows;
    }

    private static Object reference(BasedataProp p, Object pk) {
        if (StringUtils.isBlank(pk) || "0".equals(pk.toString())) {
            return null;
        }
        DynamicObjectType refType = EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
        if (refType == null) {
            return pk;
        }
        DynamicProperty key = refType.getPrimaryKey();
        Object refPk = convert(key, pk, null);
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(refPk, refType.getName());
        if (ref == null) {
            ref = new DynamicObject(refType);
            ref.values[key.getOrdinal()] = refPk;
        }
        return ref;
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return StringUtils.isBlank(v) ? 0 : new BigDecimal(v.toString().trim()).longValue();
    }
}
