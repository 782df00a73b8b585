/*
 * Flags per bill pk in the page cache whether a code rule was used and stores the id of that rule;
 * the two values are set independently.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

/**
 * 本次交互是否使用了编码规则，以及所用规则的ID
 */
public class UseCodeRuleCache extends AbstractPageCache {

    private static final String USE_CODERULE = "usecoderule";
    private static final String USED_CODERULE_ID = "usedcoderuleid";

    public UseCodeRuleCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public void tagForUseCodeRule(Object pk) {
        put(USE_CODERULE, pk, String.valueOf(true));
    }

    public void tagForUnUseCodeRule(Object pk) {
        put(USE_CODERULE, pk, String.valueOf(false));
    }

    public boolean checkUseCodceRule(Object pk) {
        // An untagged pk reads as false, the same as after tagForUnUseCodeRule.
        return Boolean.parseBoolean(get(USE_CODERULE, pk));
    }

    public void saveUsedCodeRuleId(String codeRuleId, Object pk) {
        put(USED_CODERULE_ID, pk, codeRuleId);
    }

    public String getUsedCodeRuleId(Object pk) {
        return get(USED_CODERULE_ID, pk);
    }
}
