package kd.bos.business.plugin;

import kd.bos.coderule.api.CodeRuleInfo;

/**
 * A bill's code rule and sort item with the serial number it holds.
 */
public class CodeRuleGroup {

    private final CodeRuleInfo codeRuleInfo;
    private final String sortItem;
    /**
     * All three fields are final and set only in the constructor, so a group cannot change after
     * it is built.
     */
    private final int maximum;

    public CodeRuleGroup(CodeRuleInfo codeRuleInfo, String sortItem, int maximum) {
        this.codeRuleInfo = codeRuleInfo;
        this.sortItem = sortItem;
        this.maximum = maximum;
    }

    public CodeRuleInfo getCodeRuleInfo() {
        return codeRuleInfo;
    }

    public String getSortItem() {
        return sortItem;
    }

    public int getMaximum() {
        return maximum;
    }
}
