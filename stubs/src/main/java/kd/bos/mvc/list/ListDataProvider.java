// Stand-in for the platform's list data provider: the rows of the list's entity, filtered, ordered and paged
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private MainEntityType entityType;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** Set by the list view before it reads a page. */
    void setQuery(MainEntityType entityType, List<QFilter> filters, String orderBy) {
        this.entityType = entityType;
        this.filters = filters.toArray(new QFilter[0]);
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> objects = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entityType.getName(), "", filters)));
        if (orderBy != null && !orderBy.isBlank()) {
            objects.sort(comparator(orderBy));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType);
        objects.stream().skip(start).limit(limit).forEach(rows::add);
        return rows;
    }

    /** "field [desc], ..." */
    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> field = Comparator.comparing(o -> sortValue(o, words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
        }
        return comparator;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortValue(DynamicObject row, String field) {
        if (!row.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        Object value = row.get(field);
        return value instanceof Comparable ? (Comparable) value : row.getString(field);
    }
}
