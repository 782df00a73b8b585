/*
 * Keeps, per bill pk, the number to recycle and a serialized reduced copy of the bill. A save or
 * submit can then pass both to the operation through OperateOption variables named like the cache
 * keys.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * 待回收编号缓存：单据原编号及其精简数据包，保存/提交时带入操作参数
 */
public class RecycleCache extends AbstractPageCache {

    private static final String RECYCLE_NUMBER = "recyclenumber";
    private static final String RECYCLE_DATA = "recycledata";

    public RecycleCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public boolean isEmpty(Object pk) {
        // Only the number decides emptiness; the data entry is not checked.
        return StringUtils.isEmpty(get(RECYCLE_NUMBER, pk));
    }

    public void saveRecycleNumberAndDynamicObj(String number, DynamicObject simpleObj, Object pk) {
        put(RECYCLE_NUMBER, pk, number);
        // The bill's entity type must be a MainEntityType, or the cast throws; the object is
        // serialized as a one-element array.
        put(RECYCLE_DATA, pk, DynamicObjectSerializeUtil.serialize(new Object[] { simpleObj },
                (MainEntityType) simpleObj.getDataEntityType()));
    }

    public void convertPageCacheToOperate(OperateOption option, Object pk) {
        if (isEmpty(pk)) {
            // Without a number nothing is written, so the operation sees neither variable.
            return;
        }
        option.setVariableValue(key(RECYCLE_NUMBER, pk), get(RECYCLE_NUMBER, pk));
        option.setVariableValue(key(RECYCLE_DATA, pk), get(RECYCLE_DATA, pk));
    }

    public void clear(Object pk) {
        put(RECYCLE_NUMBER, pk, null);
        put(RECYCLE_DATA, pk, null);
    }
}
