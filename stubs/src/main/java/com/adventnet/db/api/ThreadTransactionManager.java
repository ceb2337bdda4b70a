// A small stand-in for the maker's persistence framework.
package com.adventnet.db.api;

import com.adventnet.persistence.DataAccessException;
import javax.transaction.*;

/** The thread-bound transactions of RelationalAPI seen as a TransactionManager (begin may nest, as there). */
public class ThreadTransactionManager implements TransactionManager {
    private static final String UNSUPPORTED = "not supported by the stand-in";
    private final RelationalAPI api = RelationalAPI.getInstance();

    private static <E extends Exception> E cause(E e, Throwable cause) {
        e.initCause(cause);
        return e;
    }

    public void begin() throws NotSupportedException, SystemException {
        try {
            api.begin();
        } catch (DataAccessException e) {
            throw cause(new SystemException(e.getMessage()), e);
        }
    }

    /** A transaction marked rollback-only is rolled back and reported with RollbackException. */
    public void commit() throws RollbackException, SystemException {
        if (!api.isInTransaction()) throw new IllegalStateException("no transaction on this thread");
        boolean rollbackOnly = api.isRollbackOnly();
        try {
            api.commit();
        } catch (DataAccessException e) {
            if (rollbackOnly) throw cause(new RollbackException(e.getMessage()), e);
            throw cause(new SystemException(e.getMessage()), e);
        }
    }

    public void rollback() throws SystemException {
        if (!api.isInTransaction()) throw new IllegalStateException("no transaction on this thread");
        try {
            api.rollback();
        } catch (DataAccessException e) {
            throw cause(new SystemException(e.getMessage()), e);
        }
    }

    public int getStatus() {
        if (!api.isInTransaction()) return Status.STATUS_NO_TRANSACTION;
        return api.isRollbackOnly() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    public void setRollbackOnly() { api.setRollbackOnly(); }

    /**
     * Always throws here; JTA returns the thread's Transaction, or null when it has none.
     */
    public Transaction getTransaction() throws SystemException { throw new SystemException(UNSUPPORTED); }

    public void resume(Transaction t) throws SystemException { throw new SystemException(UNSUPPORTED); }

    /**
     * Always throws here; JTA detaches and returns the thread's transaction.
     */
    public Transaction suspend() throws SystemException { throw new SystemException(UNSUPPORTED); }

    /**
     * Always throws here; JTA applies the timeout to transactions this thread begins later.
     */
    public void setTransactionTimeout(int seconds) throws SystemException { throw new SystemException(UNSUPPORTED); }
}
