// Stand-in for the platform's property collection (names are matched ignoring case)
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        return super.add(property);
    }

    /** The property of that name, or null. */
    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /**
     * Both lists ignore onlyDbProperty and hold every matching property, where the platform leaves
     * out properties not stored in the database when it is true.
     */
    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        return of(IComplexProperty.class);
    }

    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        return of(ISimpleProperty.class);
    }

    private <T> List<T> of(Class<T> kind) {
        List<T> list = new ArrayList<>();
        forEach(p -> {
            if (kind.isInstance(p)) {
                list.add(kind.cast(p));
            }
        });
        return list;
    }
}
