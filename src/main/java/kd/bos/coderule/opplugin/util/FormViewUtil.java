/*
 * Turns the required-field tips of the bill number control off or back on through view metadata.
 * The update pair sends false for the plain tip and the lock tip, and the recover pair sends null
 * for the same keys.
 */
package kd.bos.coderule.opplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * 编码字段的非空提示：规则生效时编号由系统生成，移除非空提示（含锁定状态），规则不再适用时恢复
 */
public class FormViewUtil {

    private static final String EMPTY_TIP = "emptytip";
    private static final String LOCK_EMPTY_TIP = "lockemptytip";

    public static void updateEmptyTips(IFormView view, String billNoField) {
        setTip(view, billNoField, EMPTY_TIP, Boolean.FALSE);
    }

    public static void updateLockEmptyTips(IFormView view, String billNoField) {
        setTip(view, billNoField, LOCK_EMPTY_TIP, Boolean.FALSE);
    }

    public static void recoverEmptyTips(IFormView view, String billNoField) {
        setTip(view, billNoField, EMPTY_TIP, null);
    }

    public static void recoverLockEmptyTips(IFormView view, String billNoField) {
        setTip(view, billNoField, LOCK_EMPTY_TIP, null);
    }

    /**
     * null 表示恢复表单设计时的设置
     */
    private static void setTip(IFormView view, String billNoField, String tipKey, Boolean show) {
        // A blank field name changes nothing.
        if (StringUtils.isBlank(billNoField)) {
            return;
        }
        // Only the one key is sent, so the other tip keeps its current setting.
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put(tipKey, show);
        view.updateControlMetadata(billNoField, metadata);
    }
}
