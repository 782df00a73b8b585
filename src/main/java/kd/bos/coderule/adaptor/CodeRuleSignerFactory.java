package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;

/**
 * Picks the signer of a code rule: the high-reliability signer for fast rules, otherwise the
 * database signer.
 */
public class CodeRuleSignerFactory {

    /**
     * A null rule gets the database signer.
     */
    public static CodeRuleSigner newInstance(CodeRuleInfo codeRuleInfo) {
        return codeRuleInfo != null && codeRuleInfo.isFast() ? new FastCodeRuleSigner() : new DBCodeRuleSigner();
    }

    /**
     * The rule is reloaded by id, so the choice follows its current fast flag.
     */
    public static CodeRuleSigner newInstance(String codeRuleId) {
        return newInstance(CodeRuleCache.reloadCodeRuleById(codeRuleId));
    }

    /**
     * A signer for rules of either kind: it reads numbers of rules that are not fast through the
     * database signer and cleans both kinds of state.
     */
    public static CodeRuleSigner newInstance() {
        return new FastCodeRuleSigner();
    }

    /**
     * Same as newInstance(); signerNumber still passes rules that are not fast to the database
     * signer.
     */
    public static CodeRuleSigner newInstanceFast() {
        return new FastCodeRuleSigner();
    }
}
