// Stand-in for the platform's deep copy of dynamic objects
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean clearPrimaryKey;

    /**
     * onlyDbProperty is ignored, so every property is copied, where the platform copies only
     * stored properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    /** A new (not saved) copy with copied entry rows; referenced objects are shared. */
    public Object clone(Object source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObject to = new DynamicObject(from.getDataEntityType());
        DynamicProperty pk = from.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            Object v = from.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKey && p == pk)) {
                to.set(p.getName(), v instanceof LocaleString ? ((LocaleString) v).clone() : v);
            }
        }
        return to;
    }
}
