package kd.bos.coderule.adaptor;

import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;

/**
 * Hands out the serial numbers of code rules, one sequence per rule and sort item.
 */
public interface CodeRuleSigner {

    /**
     * The next serial number; with isReadNumber it is only computed, nothing is consumed.
     */
    long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            boolean isReadNumber);

    /**
     * Fills serialNumbers from index start to its end with consecutive serial numbers.
     */
    void signerNumbers(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            String[] serialNumbers, int start);

    /**
     * Sets the maximum of a rule and sort item and returns whether it was stored.
     */
    boolean updateMaxNumber(String ruleId, String sortItem, long maxNumber);

    boolean updateMaxNumber(CodeRuleInfo codeRuleInfo, String sortItem, long maxNumber);

    /**
     * The formatted serial number (a break number first when the rule allows no breaks).
     */
    String getSerialNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItemValue,
            boolean isReadNumber);

    /**
     * Returns count formatted numbers. For a no-break rule, break numbers fill the first places
     * and consecutive new numbers fill the rest.
     */
    String[] getBatchSerialNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            int count);

    /**
     * Up to count break numbers of the rule and sort item, smallest first; unless isRead they are
     * taken out of the break number table.
     */
    List<Integer> getBreakNums(CodeRuleInfo codeRuleInfo, String sortItemValue, int count, boolean isRead);

    /**
     * Whether maxima are kept in the database tables; the high-reliability signer returns false.
     */
    boolean isUseDB();

    /**
     * Sets the maximum, so the next number is maxNumber plus the step.
     */
    void reset(String codeRuleId, String sortItem, long maxNumber);

    /**
     * Drops the state of a rule and sort item, so its sequence starts again.
     */
    void clean(String codeRuleId, String sortItem);

    /**
     * Switches a rule to high-reliability mode.
     */
    void growup(String codeRuleId);
}
