/*
 * Takes serial numbers for fast rules from an atomic counter that holds the last number handed
 * out, adjusting it under the rule and sort item lock and raising it once per request, whether for
 * one number or a batch. A read computes the next number from the counter without locking or
 * changing it. The first time a key is used it is recorded in the segment table and given a
 * maximum serial record; clean removes the counter and the segment row. Only signerNumber passes
 * rules that are not fast on to the database signer. growup copies existing maxima from the
 * maximum serial table into counters before marking a rule fast.
 */
package kd.bos.coderule.adaptor;

import java.sql.Types;

import kd.bos.atomicincr.AtomicIncrement;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.domain.MaxserialApi;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.generator.common.CommonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The high-reliability signer: the maximum of each rule and sort item is an atomic counter under
 * the generator key, and each key in use is recorded once in bos_signer_segment (together with a
 * maximum serial record). Rules that are not fast are passed to the database signer.
 */
public class FastCodeRuleSigner extends AbstractCodeRuleSigner {

    /**
     * One row per generator key in use: record adds it and clean deletes it.
     */
    private static final String SEGMENT = "bos_signer_segment";

    /**
     * One counter store shared by every method here, keyed by the generator key of rule and sort
     * item; each value is the last number handed out, not the next one.
     */
    private final AtomicIncrement counter = AtomicIncrement.getInstance("coderule");

    @Override
    public long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            boolean isReadNumber) {
        // A new database signer is created for each such call.
        if (!codeRuleInfo.isFast()) {
            return new DBCodeRuleSigner().signerNumber(codeRuleInfo, codeRuleEntry, sortItem, isReadNumber);
        }
        if (isReadNumber) {
            // Read path: no lock, no record, counter unchanged; for an unused key with initial 1
            // and step 1 it returns 0 + 1 = 1.
            String key = CommonUtil.getGeneratorKey(codeRuleInfo.getId(), sortItem);
            return currentMax(counter.get(key), codeRuleEntry) + codeRuleEntry.getStep();
        }
        return allocate(codeRuleInfo, codeRuleEntry, sortItem, 1);
    }

    @Override
    public void signerNumbers(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            String[] serialNumbers, int start) {
        // Number of slots from start to the end; length 5 with start 2 gives 3.
        int count = serialNumbers.length - start;
        long last = allocate(codeRuleInfo, codeRuleEntry, sortItem, count);
        for (int i = start; i < serialNumbers.length; i++) {
            // Counts back from the last number taken; with step 2, last 10, length 5 and start 2
            // this gives 6, 8 and 10 at indices 2 to 4.
            serialNumbers[i] = String.valueOf(last - codeRuleEntry.getStep() * (serialNumbers.length - 1 - i));
        }
    }

    /**
     * Takes count numbers and returns the last one. As with the database signer, a maximum below
     * the initial value starts the sequence at the initial value.
     */
    private long allocate(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem, int count) {
        String key = CommonUtil.getGeneratorKey(codeRuleInfo.getId(), sortItem);
        // The lock keeps the read, the adjustment and the increment together, so concurrent
        // callers of one rule and sort item get separate ranges.
        try (DLock dl = DLock.create(CodeRuleSerialNumUtil.getDLockKey(codeRuleInfo, sortItem))) {
            dl.lock();
            try {
                Long current = counter.get(key);
                // An absent counter marks the key's first use, so its segment row and maximum
                // serial record are created.
                if (current == null) {
                    record(codeRuleInfo.getId(), sortItem, key);
                }
                long max = currentMax(current, codeRuleEntry);
                // The counter is written only when it is absent or lies below the start of the
                // sequence.
                if (current == null || max != current) {
                    counter.set(key, max);
                }
                // A single increment of step times count reserves the whole batch and returns its
                // last number.
                return counter.incrementAndGet(key, codeRuleEntry.getStep() * count);
            } finally {
                dl.unlock();
            }
        }
    }

    private static long currentMax(Long current, CodeRuleEntryInfo codeRuleEntry) {
        // Example: initial 100, step 5 and counter 40 give 95, so the next number is 100; with no
        // counter 0 is used.
        long max = current == null ? 0 : current;
        return max < codeRuleEntry.getInitial() ? codeRuleEntry.getInitial() - codeRuleEntry.getStep() : max;
    }

    /**
     * Records a key on its first use: a segment row and the maximum serial record.
     */
    private static void record(String codeRuleId, String sortItem, String key) {
        // The existence check keeps one segment row per key.
        if (!QueryServiceHelper.exists(SEGMENT, new QFilter[] {new QFilter("key", "=", key)})) {
            DynamicObject segment = BusinessDataServiceHelper.newDynamicObject(SEGMENT);
            segment.set("key", key);
            SaveServiceHelper.save(new DynamicObject[] {segment});
        }
        MaxserialApi.createUnique(codeRuleId, sortItem);
    }

    @Override
    public boolean updateMaxNumber(String ruleId, String sortItem, long maxNumber) {
        String key = CommonUtil.getGeneratorKey(ruleId, sortItem);
        // Sets the counter without taking the lock, recording the key first if it has no counter;
        // the result is true in every case.
        if (counter.get(key) == null) {
            record(ruleId, sortItem, key);
        }
        counter.set(key, maxNumber);
        return true;
    }

    @Override
    public boolean isUseDB() {
        return false;
    }

    /**
     * Only a sort item that has been used can be reset.
     */
    @Override
    public void reset(String codeRuleId, String sortItem, long maxNumber) {
        // Unlike updateMaxNumber, reset refuses a key that has no counter instead of creating it.
        if (counter.get(CommonUtil.getGeneratorKey(codeRuleId, sortItem)) == null) {
            throw new KDException(new ErrorCode("Signer error", String.format(ResManager.loadKDString(
                    "编码规则%1$s的流水号依据%2$s未使用。", "FastCodeRuleSigner_0", "bos-coderule", new Object[0]),
                    codeRuleId, sortItem)));
        }
        updateMaxNumber(codeRuleId, sortItem, maxNumber);
    }

    @Override
    public void clean(String codeRuleId, String sortItem) {
        String key = CommonUtil.getGeneratorKey(codeRuleId, sortItem);
        // The counter goes first, then the segment row, then the cached maximum in the base class.
        counter.remove(key);
        DeleteServiceHelper.delete(SEGMENT, new QFilter[] {new QFilter("key", "=", key)});
        super.clean(codeRuleId, sortItem);
    }

    /**
     * Carries the current maximum of each maximum serial record into the counters, then marks the
     * rule fast and clears its caches.
     */
    @Override
    public void growup(String codeRuleId) {
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(codeRuleId);
        // The first sequence segment supplies initial and step; without one no counters are set,
        // but the rule is still marked fast.
        CodeRuleEntryInfo seqEntry = codeRuleInfo.getRuleEntry().stream()
                .filter(e -> CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(e.getAttributeType()))
                .findFirst().orElse(null);
        if (seqEntry != null) {
            DBCodeRuleSigner dbSigner = new DBCodeRuleSigner();
            for (DynamicObject maxSerial : BusinessDataServiceHelper.load("bos_coderule_maxserial", "sortitemvalue",
                    new QFilter[] {new QFilter("coderuleid", "=", codeRuleId)})) {
                // A blank sort item becomes empty, so the generator key matches the one the fast
                // signer builds.
                String sortItem = blankToEmpty(maxSerial.getString("sortitemvalue"));
                // The read returns the next number, so one step is subtracted to get the current
                // maximum; a next number of 21 with step 1 stores 20, and the first fast number is
                // 21.
                long max = dbSigner.signerNumber(codeRuleInfo, seqEntry, sortItem, true) - seqEntry.getStep();
                String key = CommonUtil.getGeneratorKey(codeRuleId, sortItem);
                record(codeRuleId, sortItem, key);
                // Without this value, allocate would find no counter for a fast rule and start the
                // sequence again from the initial value.
                counter.set(key, max);
            }
        }
        // The rule is marked fast only after every counter is set.
        DB.update(DBRoute.basedata, "update t_cr_coderule set fisfast = ? where fid = ?", new SqlParameter[] {
                new SqlParameter(":fisfast", Types.CHAR, "1"), new SqlParameter(":fid", Types.VARCHAR, codeRuleId)});
        // Clears the cached rule, so the next reload sees the fast flag and the factory picks the
        // fast signer.
        CodeRuleUtils.clearCache(new String[] {codeRuleId});
    }
}
