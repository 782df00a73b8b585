/*
 * Tracks whether the user edited a bill number. For each bill pk the page cache keeps the
 * reference number the system produced and the number seen before an operation. Before an
 * operation, convertPageCacheToOperate turns the comparison into a "true" or "false" variable on
 * the OperateOption, and isChange reads it back on the operation side under the same key.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * 单据编号变更缓存：记录系统给出的参照编号，判断用户是否修改过编号
 */
public class BillNoChangeCache extends AbstractPageCache {

    private static final String BILLNO = "billno";
    private static final String BEFORE_OP_BILLNO = "beforeopbillno";
    private static final String BILLNO_CHANGED = "billnochanged";

    public BillNoChangeCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public void saveValue(String billNo, Object pk) {
        put(BILLNO, pk, billNo);
    }

    public void saveEmpty(Object pk) {
        put(BILLNO, pk, "");
    }

    /**
     * Keeps the first number stored: a null or "" entry is replaced, and any other value stays.
     */
    public void saveValueWhenEmpty(String billNo, Object pk) {
        if (StringUtils.isEmpty(get(BILLNO, pk))) {
            put(BILLNO, pk, billNo);
        }
    }

    public void saveBeforeOpValue(String billNo, Object pk) {
        put(BEFORE_OP_BILLNO, pk, billNo);
    }

    /**
     * 将编号是否被修改（当前编号与参照编号不同）写入操作参数
     */
    public void convertPageCacheToOperate(OperateOption option, String billNo, Object pk) {
        // null and "" count as the same, so a bill with no reference number and an empty number
        // reads as unchanged.
        boolean changed = !StringUtils.equals(emptyIfNull(get(BILLNO, pk)), emptyIfNull(billNo));
        option.setVariableValue(key(BILLNO_CHANGED, pk), String.valueOf(changed));
    }

    public boolean isChange(OperateOption option, Object pk) {
        String name = key(BILLNO_CHANGED, pk);
        // A missing variable reads as unchanged, and only the text "true" (in any case) reads as
        // changed.
        return option.tryGetVariableValue(name, new RefObject<>()) && Boolean.parseBoolean(option.getVariableValue(name));
    }

    public boolean isChangedOnOp(String billNo, Object pk) {
        return !StringUtils.equals(emptyIfNull(get(BEFORE_OP_BILLNO, pk)), emptyIfNull(billNo));
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
