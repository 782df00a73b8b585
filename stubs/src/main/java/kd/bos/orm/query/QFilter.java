// Stand-in for the platform's query filter ("property op value", further filters joined with and)
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Matches values that contain the given text. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    /** Adds a condition to this filter (this filter is changed and returned). */
    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one with and. */
    public List<QFilter> getNests() {
        return nests;
    }

    /** The value as a list: the elements of an array (of any element type) or collection, else the value itself. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    public String toSerializedString() {
        return SerializationUtils.toJsonString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(SerializationUtils.fromJsonString(text, Map.class));
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value != null && (value instanceof Collection || value.getClass().isArray()) ? values(value) : value);
        map.put("nests", nests.stream().map(QFilter::toMap).collect(Collectors.toList()));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        for (Object nest : (List<Object>) map.get("nests")) {
            filter.and(fromMap((Map<String, Object>) nest));
        }
        return filter;
    }

    /** The filter as a SQL condition with the values written as literals. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (value != null || !cp.trim().toLowerCase().endsWith("null")) {
            List<Object> list = values(value);
            String literals = list.stream().map(QFilter::literal).collect(Collectors.joining(","));
            sb.append(' ').append(cp.trim().toLowerCase().endsWith("in") ? "(" + literals + ")" : literals);
        }
        nests.forEach(n -> sb.insert(0, '(').append(" and ").append(n).append(')'));
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
