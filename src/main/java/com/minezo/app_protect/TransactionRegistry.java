package com.minezo.app_protect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * Allows Transactions to be associated with threads/requests, and provides
 * a ThreadLocal-like get/set/remove API.
 *
 * A Transaction may be set in some context maintained by the API, such as a
 * ThreadLocal, and later retrieved again by passing a reference to the request
 * in question.
 *
 * Several built-in strategies are used by default, and more can be added with the
 * ``prependContext`` method.
 *
 * By default, Transactions are associated with the Thread executing them, and with
 * the concrete request object in question by referential equality.
 */
public class TransactionRegistry {
    private static final Logger logger = Logger.getLogger(TransactionRegistry.class.getName());

    private List<Context> contexts = new ArrayList<Context>();

    public TransactionRegistry() {
        // Keyed lookups come before the thread-local one, so a request key takes priority over
        // whatever the current thread holds.
        this.contexts.add(new KeyedContext());
        this.contexts.add(new ThreadContext());
    }

    /**
     * Prepends a new Context, ensuring it will be used first in future get/set calls.
     */
    public void prependContext(Context context) {
        // The list is a plain ArrayList, so prepending while another thread iterates in get, set
        // or remove can fail.
        this.contexts.add(0, context);
    }

    public Transaction get() {
        return this.get(null);
    }

    /**
     * Retrieves a Transaction from a keyed request, or the current Thread.
     *
     * Delegates to each Context in order of priority until one returns a Transaction.
     * Propagates retrieved instances to contexts with higher priorities.
     * If no instance is found, returns null.
     *
     * @param key A keyed request object. If null, the keyed context is skipped.
     */
    public Transaction get(Object key) {
        for (Context context : this.contexts) {
            Transaction transaction = context.get(key);
            if (transaction != null) {
                logger.log(LogLevel.TRACE, "Got transaction {0} from {1}", transaction.getId(), context.display(key));
                // A hit in a lower-priority context is copied into every earlier context. For
                // example, a transaction found only in ThreadContext is stored under the key in
                // KeyedContext, so the next get with that key stops at the first context.
                this.propagateUpstream(key, transaction, context);
                return transaction;
            }
        }
        return null;
    }

    public void set(Transaction transaction) {
        this.set(null, transaction);
    }

    /**
     * Sets a Transaction to a keyed request, and the current Thread.
     *
     * Delegates to each Context to set the instance.
     *
     * @param key A keyed request object. If null, the keyed context is skipped.
     * @param transaction The Transaction instance to set.
     */
    public void set(Object key, Transaction transaction) {
        // Null is rejected here because removal is a separate operation; setOrRemove is the entry
        // point that accepts null.
        if (transaction == null) {
            throw new IllegalArgumentException("transaction is null");
        }
        for (Context context : this.contexts) {
            logger.log(LogLevel.TRACE, "Setting current transaction {0} in {1}",
                       transaction.getId(), context.display(key));
            context.set(key, transaction);
        }
    }

    public void remove() {
        this.remove(null);
    }

    /**
     * Removes a Transaction set with a given keyed request, and the current Thread.
     *
     * Delegates to each Context instance to remove its associated Transaction.
     *
     * @param key A keyed request object. If null, the keyed context is skipped.
     */
    public void remove(Object key) {
        for (Context context : this.contexts) {
            logger.log(LogLevel.TRACE, "Removing current transaction from {0}", context.display(key));
            context.remove(key);
        }
    }

    /**
     * Sets or removes a Transaction to a keyed request, and the current Thread.
     *
     * If transaction is null, remove data from each context. Otherwise, set the value.
     *
     * @param key A keyed request object. If null, the keyed context is skipped.
     * @param transaction The Transaction instance to set. Pass null to remove any instances.
     */
    public void setOrRemove(Object key, Transaction transaction) {
        if (transaction == null) {
            this.remove(key);
        } else {
            this.set(key, transaction);
        }
    }

    /**
     * Propagates a transaction to every context with a higher priority than the
     * context it was found in.
     */
    private void propagateUpstream(Object key, Transaction transaction, Context fromContext) {
        for (Context context : this.contexts) {
            // Stops at the context the transaction came from, so it and any later contexts are
            // left unchanged.
            if (context == fromContext) {
                return;
            }
            logger.log(LogLevel.TRACE, "Propagating current transaction to {0}", context.display(key));
            context.set(key, transaction);
        }
    }

    public interface Context {
        Transaction get(Object key);

        void set(Object key, Transaction transaction);

        void remove(Object key);

        String display(Object key);
    }

    /**
     * Transaction registry strategy that associates transactions with the current thread.
     *
     * Each instance is independent, so separate instances will not share the same ThreadLocal
     * state.
     */
    public static class ThreadContext implements Context {
        private ThreadLocal<Transaction> local = new ThreadLocal<Transaction>();

        @Override
        public Transaction get(Object key) {
            return local.get();
        }

        @Override
        public void set(Object key, Transaction transaction) {
            this.local.set(transaction);
        }

        @Override
        public void remove(Object key) {
            this.local.remove();
        }

        @Override
        public String display(Object key) {
            return "thread " + Thread.currentThread().getId();
        }
    }

    /**
     * Transaction registry strategy that associates transactions with arbitrary objects, by identity equality.
     *
     * For example, this can be used to keep track of an instance for the lifespan of a request.
     */
    public static class KeyedContext implements Context {
        /**
         * Keys are compared by identity and held weakly, so an entry lasts no longer than its
         * request object and two equal but distinct requests never share a transaction.
         */
        private ConcurrentMap<Object, Transaction> map = new ConcurrentWeakIdentityHashMap<Object, Transaction>();

        @Override
        public Transaction get(Object key) {
            // A null key means no request; get returns nothing and set and remove do nothing,
            // leaving only the other contexts in use.
            if (key == null) {
                return null;
            } else {
                return this.map.get(key);
            }
        }

        @Override
        public void set(Object key, Transaction transaction) {
            if (key == null) {
                return;
            }
            this.map.put(key, transaction);
        }

        @Override
        public void remove(Object key) {
            if (key == null) {
                return;
            }
            this.map.remove(key);
        }

        @Override
        public String display(Object key) {
            return "key " + key;
        }
    }

    /**
     * Transaction registry strategy backed by a com.twitter.util.Local instance, accessed by reflection.
     */
    public static class TwitterLocalContext implements Context {
        private static final Logger logger = Logger.getLogger(TwitterLocalContext.class.getName());

        private Object local;
        private Method applyMethod;
        private Method getMethod;
        private Method isEmptyMethod;
        private Method updateMethod;
        private Method clearMethod;

        public TwitterLocalContext(Object local) {
            this.local = local;
            try {
                // All reflection is resolved once here. A missing method fails construction
                // instead of failing on every later call.
                this.applyMethod = local.getClass().getDeclaredMethod("apply");
                // get and isEmpty are looked up on apply's declared return type, the Option
                // returned by Local.apply.
                this.getMethod = this.applyMethod.getReturnType().getDeclaredMethod("get");
                this.isEmptyMethod = this.applyMethod.getReturnType().getDeclaredMethod("isEmpty");
                this.updateMethod = local.getClass().getDeclaredMethod("update", Object.class);
                this.clearMethod = local.getClass().getDeclaredMethod("clear");
            } catch (ReflectiveOperationException e) {
                logger.log(LogLevel.WARN, "Error reflecting on com.twitter.util.Local", e);
                throw new RuntimeException("Failed to use Twitter Local instance", e);
            }
        }

        @Override
        public Transaction get(Object key) {
            try {
                Object option = this.applyMethod.invoke(this.local);
                // Anything other than Boolean.FALSE is treated as empty, so the cast below only
                // runs on a non-empty option.
                if (!this.isEmptyMethod.invoke(option).equals(Boolean.FALSE)) {
                    return null;
                }
                // A value of a non-Transaction type stored in the Local throws ClassCastException
                // here, which the catch below does not handle.
                return (Transaction)this.getMethod.invoke(option);
            } catch (ReflectiveOperationException e) {
                logger.log(LogLevel.WARN, "Error calling com.twitter.util.Local.apply", e);
                return null;
            }
        }

        @Override
        public void set(Object key, Transaction value) {
            try {
                // The key is ignored; this context is scoped by the Local itself, like
                // ThreadContext.
                this.updateMethod.invoke(this.local, value);
            } catch (ReflectiveOperationException e) {
                logger.log(LogLevel.WARN, "Error calling com.twitter.util.Local.update", e);
            }
        }

        @Override
        public void remove(Object key) {
            try {
                this.clearMethod.invoke(this.local);
            } catch (ReflectiveOperationException e) {
                logger.log(LogLevel.WARN, "Error calling com.twitter.util.Local.clear", e);
            }
        }

        @Override
        public String display(Object key) {
            return this.local.toString();
        }
    }
}
