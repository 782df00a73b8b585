package kd.bos.coderule.util;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Display helpers for high-reliability ("fast") code rules.
 */
public class CodeRuleFastUtil {

    /**
     * The tag shown before the name of a fast rule.
     */
    public static String getTagName() {
        return ResManager.loadKDString("[高可靠]", "CodeRuleFastUtil_0", "bos-coderule", new Object[0]);
    }

    /**
     * A copy of the code rule whose name carries the fast tag; the rule itself is not changed.
     */
    public static DynamicObject getCloneAndAddFastTag(DynamicObject codeRule) {
        // All edits go to the clone, so the given rule keeps its own name.
        DynamicObject clone = (DynamicObject) new CloneUtils(false, false).clone(codeRule);
        Object name = clone.get("name");
        // Example: "销售订单" becomes "[高可靠]销售订单"; an unset name gives just the tag.
        String taggedName = getTagName() + CommonUtil.getDynamicObjProperties(clone, "name");
        // A multi-language name stays multi-language and holds the tagged current-language text.
        clone.set("name", name instanceof ILocaleString ? new LocaleString(taggedName) : taggedName);
        return clone;
    }
}
