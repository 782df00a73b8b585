/*
 * Runs syncProcess while one distributed lock is held, so concurrent callers that use the same key
 * take turns. The lock is taken first, the work runs, and it is unlocked in finally. Rule name and
 * id appear only in the log lines.
 */
package kd.bos.coderule.handler;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs syncProcess while holding the distributed lock of the given key.
 */
public abstract class SyncHandler {

    private static final Log log = LogFactory.getLog(SyncHandler.class);

    private final String lockKey;
    private final String ruleName;
    private final String ruleId;

    public SyncHandler(String dLockKey, String codeRuleName, String codeRuleId) {
        this.lockKey = dLockKey;
        this.ruleName = codeRuleName;
        this.ruleId = codeRuleId;
    }

    protected abstract void syncProcess();

    public void process() {
        try (DLock dl = DLock.create(lockKey)) {
            dl.lock();
            // The inner try starts only after lock() returns, so unlock is reached only for a lock
            // that was actually taken.
            try {
                log.info("CodeRuleServiceImp: 编码规则 " + ruleName + " (" + ruleId + ") 获得锁 " + lockKey);
                syncProcess();
            } finally {
                log.info("CodeRuleServiceImp: 编码规则 " + ruleName + " (" + ruleId + ") 释放锁 " + lockKey);
                dl.unlock();
            }
        }
    }
}
