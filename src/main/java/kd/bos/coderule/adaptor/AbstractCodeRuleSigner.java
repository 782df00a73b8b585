/*
 * Hands out formatted serial numbers for the two signers, taking numbers from the break number
 * table first when a rule allows no breaks and asking the subclass's signerNumber or signerNumbers
 * for the rest. Break numbers are read and deleted under a distributed lock per rule and sort
 * item. The maximum is written through updateMaxNumber, and a copy kept in CodeRuleCache under the
 * rule id joined with the sort item is updated by reset and dropped by clean. Subclasses must
 * supply both number methods and updateMaxNumber by rule id.
 */
package kd.bos.coderule.adaptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Formatting, break numbers and the maximum-serial state of the database signer; subclasses
 * supply the numbers.
 */
public abstract class AbstractCodeRuleSigner implements CodeRuleSigner {

    @Override
    public String getSerialNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItemValue,
            boolean isReadNumber) {
        // Only one break number is asked for, and with isReadNumber it is left in the table; a
        // rule that allows breaks skips the table entirely.
        List<Integer> breakNums = codeRuleInfo.getIsNonBreak()
                ? getBreakNums(codeRuleInfo, sortItemValue, 1, isReadNumber) : List.of();
        // The subclass is asked only when no break number came back; for example a stored break 7
        // becomes "7" and is padded, with no new number taken.
        long number = breakNums.isEmpty() ? signerNumber(codeRuleInfo, codeRuleEntry, sortItemValue, isReadNumber)
                : breakNums.get(0);
        return format(codeRuleInfo, codeRuleEntry, String.valueOf(number));
    }

    @Override
    public String[] getBatchSerialNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            int count) {
        String[] numbers = new String[count];
        // start counts the slots already filled by break numbers, so signerNumbers knows where to
        // begin.
        int start = 0;
        if (codeRuleInfo.getIsNonBreak()) {
            for (Integer breakNum : getBreakNums(codeRuleInfo, sortItem, count, false)) {
                numbers[start++] = String.valueOf(breakNum);
            }
        }
        // Example: count 5 with breaks 3 and 8 fills indices 0 and 1, and signerNumbers fills 2 to
        // 4; when breaks fill every slot the subclass is not called.
        if (start < count) {
            signerNumbers(codeRuleInfo, codeRuleEntry, sortItem, numbers, start);
        }
        // Padding runs last, over break numbers and new numbers alike.
        return Arrays.stream(numbers).map(n -> format(codeRuleInfo, codeRuleEntry, n)).toArray(String[]::new);
    }

    /**
     * Pads a number to the segment's length.
     */
    private static String format(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String number) {
        return CodeRuleSerialNumUtil.addChar(codeRuleEntry, number, codeRuleInfo.getName(),
                codeRuleInfo.isFillWithZero(), codeRuleInfo.isAutoIncrLength());
    }

    @Override
    public List<Integer> getBreakNums(CodeRuleInfo codeRuleInfo, String sortItemValue, int count, boolean isRead) {
        // A blank sort item is stored as "_split_" in the break number table, but the lock key is
        // built from the value as passed.
        String sortItem = StringUtils.isBlank(sortItemValue) ? "_split_" : sortItemValue;
        // The lock spans load and delete, so two callers cannot both take the same break number.
        try (DLock dl = DLock.create(CodeRuleSerialNumUtil.getDLockKey(codeRuleInfo, sortItemValue))) {
            dl.lock();
            try {
                DynamicObject[] rows = BusinessDataServiceHelper.load("bos_coderule_intermitno", "id,serial",
                        new QFilter[] {new QFilter("codeRuleID", "=", codeRuleInfo.getId()),
                                new QFilter("sortitemvalue", "=", sortItem)});
                // Smallest serials first, at most count rows.
                List<DynamicObject> taken = Arrays.stream(rows).sorted(Comparator.comparingLong(r -> r.getLong("serial")))
                        .limit(count).toList();
                // In read mode the rows stay, so a later call can still take them.
                if (!isRead && !taken.isEmpty()) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bos_coderule_intermitno"),
                            taken.stream().map(DynamicObject::getPkValue).toArray());
                }
                List<Integer> breakNums = new ArrayList<>(taken.size());
                taken.forEach(r -> breakNums.add(r.getInt("serial")));
                return breakNums;
            } finally {
                // Unlocks in finally, so a failed load or delete does not leave the lock held.
                dl.unlock();
            }
        }
    }

    @Override
    public boolean updateMaxNumber(CodeRuleInfo codeRuleInfo, String sortItem, long maxNumber) {
        return updateMaxNumber(codeRuleInfo.getId(), sortItem, maxNumber);
    }

    @Override
    public boolean isUseDB() {
        // True for the database signer; FastCodeRuleSigner returns false.
        return true;
    }

    @Override
    public void reset(String codeRuleId, String sortItem, long maxNumber) {
        updateMaxNumber(codeRuleId, sortItem, maxNumber);
        // The cache key joins the rule id with the sort item, a blank sort item counting as empty.
        CodeRuleCache.updateMaxSerialNumber(codeRuleId + blankToEmpty(sortItem), String.valueOf(maxNumber));
    }

    /**
     * Drops the cached maximum, so the next number is read from the maximum serial table again.
     */
    @Override
    public void clean(String codeRuleId, String sortItem) {
        CodeRuleCache.updateMaxSerialNumber(codeRuleId + blankToEmpty(sortItem), null);
    }

    @Override
    public void growup(String codeRuleId) {
        // Only FastCodeRuleSigner supports the switch.
        throw new UnsupportedOperationException();
    }

    protected static String blankToEmpty(String sortItem) {
        return StringUtils.isBlank(sortItem) ? "" : sortItem;
    }
}
