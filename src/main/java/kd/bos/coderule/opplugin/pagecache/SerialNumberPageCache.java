/*
 * Moves serial numbers between the page cache and the OperateOption. Before an operation, the
 * cached serial of a rule-and-sort-item key moves into the option, and on failure it moves back.
 * saveOpenBillNoParam records whether the bill parameter is on, both in the page and in the
 * option.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.coderule.util.CodeRuleSystemParam;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * 回补单号的流水号缓存：开启单据参数“回补单号”时，在页面缓存与操作参数之间传递流水号
 */
public class SerialNumberPageCache extends AbstractPageCache {

    /** 单据参数：回补单号 */
    private static final String BILL_PARAM_RECYCLE_BILLNO = "recyclebillno";
    private static final String OPEN_BILLNO = "openbillno";
    private static final String SERIAL_NUM = "serialnum";

    public SerialNumberPageCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public boolean saveOpenBillNoParam(String entityName, OperateOption option) {
        // A missing parameter counts as false, while a Boolean true or the text "true" (in any
        // case) counts as true.
        boolean isOpen = Boolean.parseBoolean(String.valueOf(
                CodeRuleSystemParam.getBillParam(entityName, BILL_PARAM_RECYCLE_BILLNO).orElse(false)));
        put(OPEN_BILLNO, "", String.valueOf(isOpen));
        option.setVariableValue(key(OPEN_BILLNO, ""), String.valueOf(isOpen));
        return isOpen;
    }

    public boolean isOpenBillNoPageCache() {
        return Boolean.parseBoolean(get(OPEN_BILLNO, ""));
    }

    /**
     * 将页面缓存中该规则+依据项的流水号移入操作参数
     */
    public void convertPageCacheToOperate(OperateOption option, String serialNumKey) {
        String serialNum = get(SERIAL_NUM, serialNumKey);
        if (StringUtils.isNotEmpty(serialNum)) {
            option.setVariableValue(key(SERIAL_NUM, serialNumKey), serialNum);
            // The serial is removed from the cache after copying, so the same serial is not handed
            // to two operations.
            put(SERIAL_NUM, serialNumKey, null);
        }
    }

    /**
     * 操作失败时将操作参数中的流水号移回页面缓存
     */
    public void convertOperateToPageCache(OperateOption option, String serialNumKey) {
        String name = key(SERIAL_NUM, serialNumKey);
        // The serial is restored only when the option holds the variable; otherwise the cache
        // keeps what it has.
        if (option.tryGetVariableValue(name, new RefObject<>())) {
            put(SERIAL_NUM, serialNumKey, option.getVariableValue(name));
        }
    }
}
