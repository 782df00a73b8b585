package kd.bos.coderule.handler;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs transactionProcess in a new transaction; on an exception the transaction is rolled back
 * and doError is called.
 */
public abstract class TransactionHandler {

    private static final Log log = LogFactory.getLog(TransactionHandler.class);

    private final String errorMessage;

    public TransactionHandler(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected abstract void transactionProcess();

    /**
     * Logs the error and rethrows it, a non-KDException wrapped with the handler's message.
     */
    protected void doError(Exception e) {
        log.error(errorMessage, e);
        // A KDException is rethrown as it is, so it keeps its own error code.
        if (e instanceof KDException) {
            throw (KDException) e;
        }
        // The message is the handler's message, ": ", then the cause's message.
        throw new KDException(e, new ErrorCode("ErrCode_CodeRule", errorMessage + ": " + e.getMessage()));
    }

    public void process() {
        // requiresNew gives this work its own transaction, apart from any transaction of the
        // caller.
        TXHandle tx = TX.requiresNew();
        try {
            transactionProcess();
        } catch (Exception e) {
            // Rollback is marked before doError because doError always throws. close in finally
            // then ends the transaction rolled back.
            tx.markRollback();
            doError(e);
        } finally {
            tx.close();
        }
    }
}
