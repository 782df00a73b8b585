/*
 * Tracks bills opened by a push. A custom parameter on the form marks the push itself, and
 * page-cache flags keyed by bill pk record that the bill carried a number and that a number was
 * generated for it. Two methods copy flags into an OperateOption for the operation side. Flags are
 * "true" or absent, and any other stored value reads as false.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;

/**
 * 下推场景标记：下推打开的单据是否携带编号、是否已为其生成编号
 */
public class PushNumberCache extends AbstractPageCache {

    /** 下推打开单据时表单参数上的标记 */
    private static final String PUSH_WAY = "botptag_push";
    private static final String PUSH_WITH_NUMBER = "pushwithnumber";
    private static final String PUSH_SIGNER_NUMBER = "pushsignernumber";
    private static final String PUSH_READ_NUMBER = "pushreadnumber";

    public PushNumberCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public boolean isPushWay(FormShowParameter showParameter) {
        // Any non-null value counts, and removePushWaySign sets it to null so later checks read
        // false.
        return showParameter.getCustomParam(PUSH_WAY) != null;
    }

    public void removePushWaySign(FormShowParameter showParameter) {
        showParameter.setCustomParam(PUSH_WAY, null);
    }

    public boolean isPushWithNumber(Object pk) {
        return Boolean.parseBoolean(get(PUSH_WITH_NUMBER, pk));
    }

    public void signPushWithNumberCache(Object pk) {
        put(PUSH_WITH_NUMBER, pk, String.valueOf(true));
    }

    public boolean isPushSignerNumber(Object pk) {
        return Boolean.parseBoolean(get(PUSH_SIGNER_NUMBER, pk));
    }

    public void signPushSignerNumber(Object pk) {
        put(PUSH_SIGNER_NUMBER, pk, String.valueOf(true));
    }

    public void convertReadNumberSignToOperation(OperateOption option, Object pk) {
        // The variable is always "true", and nothing here clears it.
        option.setVariableValue(key(PUSH_READ_NUMBER, pk), String.valueOf(true));
    }

    public void convertPushWayToOperation(OperateOption option, FormShowParameter showParameter) {
        // Page-wide under the pk "", and written as "false" when the parameter is unset, so the
        // operation side always finds the variable.
        option.setVariableValue(key(PUSH_WAY, ""), String.valueOf(isPushWay(showParameter)));
    }

    public void clearPushSign(Object pk) {
        // Only the two page-cache flags are cleared; the push-way parameter and any option
        // variables stay.
        put(PUSH_WITH_NUMBER, pk, null);
        put(PUSH_SIGNER_NUMBER, pk, null);
    }
}
