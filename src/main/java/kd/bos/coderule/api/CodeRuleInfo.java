/*
 * Carries a code rule's options and its org, condition and segment entries as plain getters and
 * setters, with no logic of its own. The id keys the signers' locks, counters and caches together
 * with a sort item, and the fast flag decides which signer the factory returns. The three entry
 * lists are created empty with the object and are filled through their getters, since no setter
 * replaces them.
 */
package kd.bos.coderule.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A code rule as the number service uses it: its options and its org, condition and segment
 * entries (segments in seq order).
 */
public class CodeRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Joined with a sort item to build lock, counter, cache and maximum serial keys; the fast
     * signer's growup also reloads the rule by it.
     */
    private String id;
    /**
     * Passed to the serial padding, together with fillWithZero and autoIncrLength.
     */
    private String name;
    private String splitSign;
    private String appMode;
    private boolean isAddView;
    private boolean matchCodeRule;
    private boolean checkNumber;
    private boolean isModifiable;
    /**
     * When true, getSerialNumber and getBatchSerialNumber take numbers from the break number table
     * before asking for new ones.
     */
    private boolean isNonBreak;
    private boolean fillWithZero;
    private boolean autoIncrLength;
    private String useInterruption;
    private String updateMaxNumber;
    /**
     * Chooses the fast signer in CodeRuleSignerFactory, and FastCodeRuleSigner hands rules without
     * it to the database signer; growup sets the stored flag.
     */
    private boolean fast;
    private boolean updateRecover;
    private String enableCondition;
    /**
     * The lists are final and start empty, so their getters never return null.
     */
    private final List<OrgEntryInfo> orgEntry = new ArrayList<>();
    private final List<ConditionEntryInfo> conditionEntry = new ArrayList<>();
    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();
    private String entityId;
    private Long orgId;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    public boolean getIsAddView() {
        return isAddView;
    }

    public void setIsAddView(boolean isAddView) {
        this.isAddView = isAddView;
    }

    public void setMatchCodeRule(boolean matchCodeRule) {
        this.matchCodeRule = matchCodeRule;
    }

    public boolean isCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(boolean checkNumber) {
        this.checkNumber = checkNumber;
    }

    public boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }

    public boolean getIsNonBreak() {
        return isNonBreak;
    }

    public void setIsNonBreak(boolean isNonBreak) {
        this.isNonBreak = isNonBreak;
    }

    public boolean isFillWithZero() {
        return fillWithZero;
    }

    public void setFillWithZero(boolean fillWithZero) {
        this.fillWithZero = fillWithZero;
    }

    /**
     * Returns the same field as isAutoIncrLength, which the serial padding reads.
     */
    public boolean getAutoIncrLength() {
        return autoIncrLength;
    }

    public boolean isAutoIncrLength() {
        return autoIncrLength;
    }

    public void setAutoIncrLength(boolean autoIncrLength) {
        this.autoIncrLength = autoIncrLength;
    }

    public void setUseInterruption(String useInterruption) {
        this.useInterruption = useInterruption;
    }

    public void setUpdateMaxNumber(String updateMaxNumber) {
        this.updateMaxNumber = updateMaxNumber;
    }

    public boolean isFast() {
        return fast;
    }

    public void setFast(boolean fast) {
        this.fast = fast;
    }

    public boolean isUpdateRecover() {
        return updateRecover;
    }

    public void setUpdateRecover(boolean updateRecover) {
        this.updateRecover = updateRecover;
    }

    public String getEnableCondition() {
        return enableCondition;
    }

    public void setEnableCondition(String enableCondition) {
        this.enableCondition = enableCondition;
    }

    public List<OrgEntryInfo> getOrgEntry() {
        return orgEntry;
    }

    public List<ConditionEntryInfo> getConditionEntry() {
        return conditionEntry;
    }

    /**
     * Returns the live list, so entries added to it become the rule's segments.
     */
    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
